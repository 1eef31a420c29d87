/*
 * Plain data holder for app configuration: the current app version, an update message, a
 * forced-update setting kept as a String, and three on/off flags for ads on particular screens.
 * PreferencesUtility stores it as Gson JSON, so the field names act as the JSON keys.
 */
package com.ixritec.imageartlab.models;

public class ApiVersion {
    private String appVersion;
    private String isForcefullyUpdate;
    private String appUpdateMessage;
    /**
     * Gson reads and writes fields under their names, underscores included, by default. A renamed
     * field reads back as false from JSON saved earlier.
     */
    private boolean background_banner_ads;
    private boolean mainscreen_ads;
    private boolean menuscreen_ads;

  public String getAppUpdateMessage() {
    return appUpdateMessage;
  }

  public void setAppUpdateMessage(String appUpdateMessage) {
    this.appUpdateMessage = appUpdateMessage;
  }

  public String getIsForcefullyUpdate() {
    return isForcefullyUpdate;
  }

  public void setIsForcefullyUpdate(String isForcefullyUpdate) {
    this.isForcefullyUpdate = isForcefullyUpdate;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public boolean getBackground_banner_ads() {
    return background_banner_ads;
  }

  public void setBackground_banner_ads(boolean background_banner_ads) {
    this.background_banner_ads = background_banner_ads;
  }

  public boolean getMainscreen_ads() {
    return mainscreen_ads;
  }

  public void setMainscreen_ads(boolean mainscreen_ads) {
    this.mainscreen_ads = mainscreen_ads;
  }

  public boolean getMenuscreen_ads() {
    return menuscreen_ads;
  }

  public void setMenuscreen_ads(boolean menuscreen_ads) {
    this.menuscreen_ads = menuscreen_ads;
  }

  public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
