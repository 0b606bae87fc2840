/*
 * Lists the four question kinds. Each code equals its constant's name, so getCode and name()
 * agree.
 */
package net.lanmenex.common.bean.evaluation;

public enum EvaluationQuestionType {
	
	YES_NO("YES_NO"), 
	CHECK_CHOICE("CHECK_CHOICE"),
	RADIO_CHOICE("RADIO_CHOICE"),
	ONE_TO_FIVE("ONE_TO_FIVE");
	
	private String code;
	
	EvaluationQuestionType(String codeIn) {
		code = codeIn;
	}
	
	public String getCode() {
		return code;
	}
	
	
}
