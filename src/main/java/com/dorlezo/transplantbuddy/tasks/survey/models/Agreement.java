/*
 * Holds, unchanged after construction, one answer to a consent: the consent id, the survey id and
 * whether it was agreed.
 */
package com.dorlezo.transplantbuddy.tasks.survey.models;

public class Agreement {

	private int consent;
	private boolean agreed;
	private int survey;


	public Agreement(int consent, boolean agreed, int survey) {
		this.consent = consent;
		this.agreed = agreed;
		this.survey = survey;
	}

	public int getConsent() {
		return consent;
	}

	public boolean isAgreed() {
		return agreed;
	}

	public int getSurvey() {
		return survey;
	}
}
