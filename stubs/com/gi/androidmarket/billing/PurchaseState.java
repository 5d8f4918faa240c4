// Plain stand-in for the maker's Android Market billing library (billing is not rebuilt).
package com.gi.androidmarket.billing;

public enum PurchaseState {
	PURCHASED, CANCELED, REFUNDED
}
