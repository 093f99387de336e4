/*
 * Empty class with no fields or methods.
 */
package com.obnevo.puzzlemagazine.model;

public class Catalog {
}
