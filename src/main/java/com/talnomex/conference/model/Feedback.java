/*
 * Holds the feedback form as five separate lists, filled through setters after the empty
 * constructor. QuestionsListFragment reads the question lists by part, and RatesFragment matches
 * ratePanels to sessions by id. Both iterate without null checks, so every list must be set, even
 * to an empty list, before those screens build their rows.
 */
package com.talnomex.conference.model;

import java.util.List;

/**
 * The feedback form: closed and open questions of both parts and the rate panels. The getters
 * return the lists that were set, so they can be filled afterwards.
 */
public class Feedback {

	/**
	 * Closed questions carry a numeric answer, and the screens treat 0 as not yet answered.
	 */
	List<QuestionClosed> overallAssessmentClosedQuestions;
	/**
	 * Open questions carry a text answer, and an empty text means not yet answered.
	 */
	List<QuestionOpen> overallAssessmentOpenQuestions;
	List<QuestionClosed> additionalClosedQuestions;
	List<QuestionOpen> additionalOpenQuestions;
	/**
	 * Each Rate's id is a session id, and a rate of 0 counts as unrated.
	 */
	List<Rate> ratePanels;

	public Feedback() {
		super();
	}

	public List<QuestionClosed> getOverallAssessmentClosedQuestions() {
		return overallAssessmentClosedQuestions;
	}
	public void setOverallAssessmentClosedQuestions(List<QuestionClosed> overallAssessmentClosedQuestions) {
		this.overallAssessmentClosedQuestions = overallAssessmentClosedQuestions;
	}
	public List<QuestionOpen> getOverallAssessmentOpenQuestions() {
		return overallAssessmentOpenQuestions;
	}
	public void setOverallAssessmentOpenQuestions(List<QuestionOpen> overallAssessmentOpenQuestions) {
		this.overallAssessmentOpenQuestions = overallAssessmentOpenQuestions;
	}
	public List<QuestionClosed> getAdditionalClosedQuestions() {
		return additionalClosedQuestions;
	}
	public void setAdditionalClosedQuestions(List<QuestionClosed> additionalClosedQuestions) {
		this.additionalClosedQuestions = additionalClosedQuestions;
	}
	public List<QuestionOpen> getAdditionalOpenQuestions() {
		return additionalOpenQuestions;
	}
	public void setAdditionalOpenQuestions(List<QuestionOpen> additionalOpenQuestions) {
		this.additionalOpenQuestions = additionalOpenQuestions;
	}
	public List<Rate> getRatePanels() {
		return ratePanels;
	}
	public void setRatePanels(List<Rate> ratePanels) {
		this.ratePanels = ratePanels;
	}

}
