/*
 * Holds a magazine's ad rotation: build parses one text line into keys, a queue of key indices and
 * a list of delays, and attaches the result to the given MagazineInfo. Callers then take keys with
 * next, which walks the queue and wraps to its start, peek with previewNext, and take delays with
 * nextDelay, which cycles the same way.
 */
package com.obnevo.puzzlemagazine.model;

import com.obnevo.puzzlemagazine.DBUtil;

import java.io.File;

public class AdInfo {
	public static final int TYPE_SIMPLE = 0;
	public static final int TYPE_WATERFALL = 1;
	public static class AdKey {
		public int type;
		public String pub_id;
		public int index;
		public AdKey(int type, int index, String pub_id) {
			this.type = type;
			this.pub_id = pub_id;
			this.index = index;
		}
	}
	int magazine_id;
	AdKey[] mKeys;
	int[] queue;
	int[] delays;
	int pointer;
	int pdelay;
	public static long server_time;
	public int type = TYPE_SIMPLE;
	public AdInfo(int magazine_id, AdKey[] keys, int[] queue, int[] delays, int type) {
		this.mKeys = keys;
		this.magazine_id = magazine_id;
		this.queue = queue;
		this.delays = delays;
		this.type = type;
	}
	public void reset() {
		pointer = 0;
	}
	public AdKey next() {
		// Post-increment then wrap keeps pointer within 0..queue.length-1 between calls, so
		// previewNext can index without a check; queue [1,0,1] yields keys 1, 0, 1, 1.
		AdKey key = mKeys[queue[pointer++]];
		if(pointer >= queue.length)
			pointer = 0;
		return key;
	}
	public AdKey previewNext() {
		return mKeys[queue[pointer]];
	}
	public int nextDelay() {
		// Wraps before reading, so pdelay may equal delays.length between calls; delays [30,60]
		// yield 30, 60, 30.
		if(pdelay >= delays.length)
			pdelay = 0;
		return delays[pdelay++];
	}
	/**
	 * Needs at least three '~' fields: ';'-separated "type,pub_id" keys, comma-separated queue
	 * indices and comma-separated delays, e.g. "0,x;1,y~1,0~30" gives keys indexed 0 and 1, queue
	 * [1,0] and delays [30]; fewer fields or non-numeric parts throw.
	 */
	public static void build(String line, MagazineInfo mi) {
		String[] elements = line.split("~");
		String[] keys = elements[0].split(";");
		AdKey[] akeys = new AdKey[keys.length];
		for(int i=0;i<akeys.length;i++) {
			String key[] = keys[i].split(",");
			akeys[i] = new AdKey(Integer.parseInt(key[0]),i,key[1]);
		}
		String[] queue_ = elements[1].split(",");
		int[] queue = new int[queue_.length];
		for(int i=0;i<queue_.length;i++)
			queue[i] = Integer.parseInt(queue_[i]);
		String[] delays_ = elements[2].split(",");
		int[] delays = new int[delays_.length];
		for(int i=0;i<delays_.length;i++)
			delays[i] = Integer.parseInt(delays_[i]);
		// server_time is static, so each build overwrites it for every AdInfo; with no fourth
		// field the local clock is used, and with no fifth the type stays simple.
		if(elements.length>=4) {
			server_time = Long.parseLong(elements[3]);
		}
		else server_time = System.currentTimeMillis();
		int type = TYPE_SIMPLE;
		if(elements.length>=5) {
			type = Integer.parseInt(elements[4]);
		}
		mi.ad_info = new AdInfo(mi.id, akeys, queue, delays, type);
		mi.ad_info.save();
	}
	public static void read(MagazineInfo mi, File input) {

	}

	private void save() {
		String output = DBUtil.DataPath+magazine_id;
	}
}
