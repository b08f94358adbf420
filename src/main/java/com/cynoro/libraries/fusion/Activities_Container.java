/*
 * Holds the data for one activity row: text for when, purchases and points, a recruit's id and
 * name, and a clicked flag that the envoys adapter reads to pick the points background. Fields are
 * package-visible, and each setter just overwrites one field.
 */
package com.cynoro.libraries.fusion;

public class Activities_Container {

	String when;
	String purchases;
	String points;
	String recruitID;
	String recruitName;
	boolean clicked;

	public Activities_Container(String when, String purchases, String points, String recruitID, String recruitName, boolean clicked) {
		this.when = when;
		this.purchases = purchases;
		this.points = points;
		this.recruitID = recruitID;
		this.recruitName = recruitName;
		this.clicked = clicked;
	}

	public void setClicked(boolean clicked) {
		this.clicked = clicked;
	}

	public void setWhen(String when) {
		this.when = when;
	}

	/**
	 * This setter writes the purchases field, the one getPurchases returns.
	 */
	public void setWhere(String where) {
		this.purchases = where;
	}

	public void setPoints(String points) {
		this.points = points;
	}

	public void setRecruitID(String recruitID) {
		this.recruitID = recruitID;
	}

	public void setRecruitName(String recruitName) {
		this.recruitName = recruitName;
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

	public String getRecruitID() {
		return recruitID;
	}

	public String getRecruitName() {
		return recruitName;
	}

	public boolean isClicked() {
		return clicked;
	}

}
