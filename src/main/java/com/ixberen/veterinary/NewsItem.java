/*
 * Holds one news entry's text fields, its link and its image file path.
 */
package com.ixberen.veterinary;

public class NewsItem
{
	public String m_ID;
	public String m_Update;
	public String m_Date;
	public String m_Title;
	public String m_Message;
	public String m_Image;
	public String m_Link;
}
