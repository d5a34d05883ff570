/*
 * Serializable cloud-meeting Q&A session: start time, duration, subject, location and a list of
 * attendees' integer ids that starts out empty.
 */
package com.sellelor.uc.biz.conf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 云会议答疑信息
 */
public class CloudFaqBean implements Serializable {

    private static final long serialVersionUID = 4163620097734587219L;

    public long startTime;
    public int duration;
    public String subject;
    public String location;
    public ArrayList<Integer> attenedList = new ArrayList<Integer>();
}
