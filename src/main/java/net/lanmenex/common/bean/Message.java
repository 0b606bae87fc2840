/*
 * Holds a dated message for JSON exchange: a numeric id, division and employee ids, an author id
 * and name, a start and end date, and the text. The JSON keys come from SerializedName rather than
 * the field names. Renaming a field leaves the wire format unchanged, while editing a key changes
 * it.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Message implements Serializable
{
	/**
	 * This is a primitive int, so JSON without "id" leaves it at 0 rather than null.
	 */
	@Expose
	@SerializedName("id")
	private int       cdMessage;

	@Expose
	@SerializedName("divisionId")
	private String    cdDivision;
	
	@Expose
	@SerializedName("employeeId")
	private String    cdEmploye;

	@Expose
	@SerializedName("authorId")
	private String    cdAuthor;

	@Expose
	@SerializedName("authorName")
	private String    authorName;

	/**
	 * This is a raw Date, so its JSON text form follows the Gson date settings in use.
	 */
	@Expose
	@SerializedName("startDate")
	private Date      startDate;

	@Expose
	@SerializedName("endDate")
	private Date      endDate;

	@Expose
	@SerializedName("message")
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
