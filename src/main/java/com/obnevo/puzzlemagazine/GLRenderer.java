/*
 * Sets up a 45-degree perspective projection matching the surface aspect ratio and enables depth
 * testing and textures. Each frame it clears colour and depth, then resets and translates the
 * model-view matrix, and draws nothing itself.
 */
package com.obnevo.puzzlemagazine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer{
	private Context context; 

	public GLRenderer(Context context)
	{
		this.context = context;  
	}

	public void onDrawFrame(GL10 gl) {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glLoadIdentity();

		gl.glTranslatef(0.0f, 0.0f, -5.0f);

		gl.glTranslatef(1.0f, 1.0f, -1.0f);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {		
		Log.v("Tutorial", "onSurfaceChanged Triggered");
		// A height of 0 is raised to 1 so the aspect ratio below never divides by zero.
		if (height == 0) {
			height = 1;	}

		gl.glViewport(0, 0, width, height);  
		gl.glMatrixMode(GL10.GL_PROJECTION);  
		gl.glLoadIdentity();  
		GLU.gluPerspective(gl, 45.0f, (float) width / (float) height, 0.1f, 100.0f);
		gl.glMatrixMode(GL10.GL_MODELVIEW); 
		gl.glLoadIdentity();  
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.v("Tutorial", "onSurfaceCreated Triggered");
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glShadeModel(GL10.GL_SMOOTH);  
		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);  
		gl.glClearDepthf(1.0f);  
		gl.glEnable(GL10.GL_DEPTH_TEST);  
		gl.glDepthFunc(GL10.GL_LEQUAL);  
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);	
	}


}
