package lu.aldeza.service.push;

import java.util.Date;

/**
 * Push and local notifications of the app.
 */
public interface PushService {

    /**
     * Registers the app for push notifications.
     */
    void configurePushNotifications();

    /**
     * Schedules a local notification at date with a new id, and returns that id.
     */
    String addLocalNotification(Date date);

    /**
     * Schedules a local notification at date with the given id, and returns that id.
     */
    String addLocalNotification(Date date, int uid);

    /**
     * Ids are numbers here, while the add and remove methods return them as strings.
     */
    void printLocalNotification(Integer idInt);

    /**
     * Cancels the local notification of that id, and returns that id.
     */
    String removeLocalNotification(Integer uid);

    boolean isPushEnabled();
}
