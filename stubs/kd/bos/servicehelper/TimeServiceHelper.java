// Stand-in for the host platform (not product code): the clock and the user's time zone (the JVM's).
package kd.bos.servicehelper;

import java.util.Date;
import java.util.TimeZone;

import kd.bos.service.InteTimeZone;

public class TimeServiceHelper {

    public static Date now() {
        return new Date();
    }

    public static InteTimeZone getUserTimeZone() {
        return new InteTimeZone(TimeZone.getDefault());
    }
}
