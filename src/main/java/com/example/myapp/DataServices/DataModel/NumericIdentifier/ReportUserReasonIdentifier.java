/*
 * Seven report reasons, the first meaning that none is selected; no numeric lookup.
 */
package com.example.myapp.DataServices.DataModel.NumericIdentifier;

public enum ReportUserReasonIdentifier
{
	NO_REASON_SELECTED, REPORT_CONTENT, REPORT_FAKE, REPORT_SPAM, REPORT_PICTURE, REPORT_OTHER_REASON, REPORT_CHILD_SAFETY
}
