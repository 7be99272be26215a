package org.zalnerex.fbnotificationsFree.database;

/**
 * One FAQ item: its question, its answer and whether the answer is shown; all start as null, null
 * and false.
 */
public final class FaqEntry {

	private String question = null;
	private String answer = null;
	private boolean expanded = false;

	public final String getQuestion() {
		return question;
	}
	public final void setQuestion(String question) {
		this.question = question;
	}
	public final String getAnswer() {
		return answer;
	}
	public final void setAnswer(String answer) {
		this.answer = answer;
	}
	/**
	 * The flag only records the state; nothing here redraws a list when it changes.
	 */
	public final boolean isExpanded() {
		return expanded;
	}
	public final void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
}
