/*
 * Callback contract with one no-argument method, onNewReport.
 */
package com.ralrilio.manager.report;

public interface INewReportEventListener {
    public void onNewReport();
}
