/*
 * Holds a schedule between source and destination users and accounts, with a date window, period,
 * frequency, retry count and last and next run dates.
 */
package com.garbenia.kudi.domain;

import lombok.Data;

import java.util.Date;

@Data
public class Schedule {
    private Long userFromId;
    private Long userToId;
    private Long accountFrom;
    private Long accountTo;
    private Date startDate;
    private Date endDate;
    private Period period;
    private int frequency;
    private int retry;
    private Date lastRunDate;
    private Date nextRunDate;
    private boolean isActive;
}
