/*
 * Lists evaluation kinds. GENERIC is the only one, and its code equals its name.
 */
package net.lanmenex.common.bean.evaluation;

public enum EvaluationType {

	GENERIC("GENERIC");
	
	private String code;
	
	EvaluationType(String codeIn) {
		code = codeIn;
	}
	
	public String getCode() {
		return code;
	}
	
	
}
