/*
 * Supplies the app id, secret and instance id of a client.
 */
package cn.calrania.event.client;

public interface ClientCredential {

    String getAppId();

    String getAppSecret();
     String getInstanceId();

}
