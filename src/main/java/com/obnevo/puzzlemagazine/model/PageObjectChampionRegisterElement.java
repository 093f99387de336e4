/*
 * Champion element subtype that adds no fields and differs from its parent only by type.
 */
package com.obnevo.puzzlemagazine.model;

public class PageObjectChampionRegisterElement extends PageObjectChampionElement {

}
