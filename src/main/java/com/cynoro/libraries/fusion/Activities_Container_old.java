/*
 * Holds the when, purchases and points text of one row, with no recruit data or clicked flag;
 * setWhere overwrites the purchases field that getPurchases returns.
 */
package com.cynoro.libraries.fusion;

public class Activities_Container_old {

	String when;
	String purchases;
	String points;

	public Activities_Container_old(String when, String purchases, String points) {
		this.when = when;
		this.purchases = purchases;
		this.points = points;
	}

	public void setWhen(String when) {
		this.when = when;
	}

	public void setWhere(String where) {
		this.purchases = where;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public String getWhen() {
		return when;
	}

	public String getPurchases() {
		return purchases;
	}

	public String getPoints() {
		return points;
	}

}
