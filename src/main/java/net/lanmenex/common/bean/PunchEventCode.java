package net.lanmenex.common.bean;

import java.io.Serializable;

/**
 * Codes of the punch events, such as clocking in/out.
 */
public enum PunchEventCode
	implements Serializable
{
	/**
	 * Each constant is fixed to a short, distinct code string, which getCode returns unchanged.
	 */
	ARRIVAL("A"), PAUSE_START("PS"), PAUSE_END("PE"), MEAL_START("MS"), MEAL_END("ME"), DEPARTURE("D"), TASK_START("TS"), TASK_END("TE");
	private String code;

	PunchEventCode(final String code)
	{
		this.code = code;
	}


	public String getCode()
	{
		return code;
	}
}
