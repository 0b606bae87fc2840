package net.lanmenex.common.bean;

import X2.a_2;
import X2.c_2;

import java.io.Serializable;
import java.util.Date;

/**
 * equals and hashCode are not overridden. Two messages with identical fields are therefore unequal
 * and hash by identity.
 */
public class Message implements Serializable
{
	/**
	 * Primitive, so an id that was never set reads as 0, not null.
	 */
	@a_2
	@c_2("id")
	private int       cdMessage;

	@a_2
	@c_2("divisionId")
	private String    cdDivision;
	
	@a_2
	@c_2("employeeId")
	private String    cdEmploye;

	@a_2
	@c_2("authorId")
	private String    cdAuthor;

	@a_2
	@c_2("authorName")
	private String    authorName;

	/**
	 * Dates are stored and returned by reference, so changing a returned Date changes this
	 * message.
	 */
	@a_2
	@c_2("startDate")
	private Date      startDate;

	@a_2
	@c_2("endDate")
	private Date      endDate;

	@a_2
	@c_2("message")
	private String    message;

	public int getCdMessage()
	{
		return cdMessage;
	}

	public String getCdDivision()
	{
		return cdDivision;
	}

	public String getCdEmploye()
	{
		return cdEmploye;
	}

	public String getCdAuthor()
	{
		return cdAuthor;
	}

	public String getAuthorName()
	{
		return authorName;
	}

	public Date getStartDate()
	{
		return startDate;
	}

	public Date getEndDate()
	{
		return endDate;
	}

	public String getMessage()
	{
		return message;
	}

	public void setCdMessage(int cdMessage)
	{
		this.cdMessage = cdMessage;
	}

	public void setCdDivision(String cdDivision)
	{
		this.cdDivision = cdDivision;
	}

	public void setCdEmploye(String cdEmploye)
	{
		this.cdEmploye = cdEmploye;
	}

	public void setCdAuthor(String cdAuthor)
	{
		this.cdAuthor = cdAuthor;
	}

	public void setAuthorName(String authorName)
	{
		this.authorName = authorName;
	}

	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}
	
}
