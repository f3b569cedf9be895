/*
 * Private fields for one card's number, three tracks, type, validity and service code; the class
 * declares no methods.
 */
package com.lib.card.model;

public class CardModel
{
    private String cardNo;
    private String track1;
    private String track2;
    private String track3;
    private int    cardType;
    private String validTime;
    private String seviceCode;

}
