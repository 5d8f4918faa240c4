/*
 * Reads a JSON configuration file and keeps its values in one shared instance obtained from
 * getInstance. load walks three top-level sections in order. The parameters section fills the
 * splash dialog flags, an enable switch with two keys, and four URL strings. The zips section
 * patches version, download URL and checksum onto archives already registered in PlayingData. The
 * ads section is handed whole to AdsManager. Every key is optional, so a key missing from a later
 * load leaves the earlier value in place, and the getters return null or false until some load has
 * supplied them.
 */
package com.gi.playinglibrary.core.config2;

import com.gi.adslibrary.manager.AdsManager;
import com.gi.androidutilities.utils.app.LanguageUtil;
import com.gi.libraryutility.json.JsonLoader;
import com.gi.playinglibrary.core.data.PlayingData;
import com.gi.playinglibrary.core.model.ArchiveInfo;
import com.gi.playinglibrary.core.model.ClipFlags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig
{
    /**
     * Created on first use by getInstance and then handed to every caller, so values written by
     * load are seen by all of them.
     */
    private static RemoteConfig INSTANCE;

    /**
     * Null until a parameters object with a SplashDialog key is loaded; each such load replaces it
     * with a freshly built object instead of merging into the old one.
     */
    private ClipFlags splashDialog;
    private boolean tapjoyEnabled;
    private String tapjoyAppId;
    private String tapjoyAppKey;

    private String freeUrl;
    private String premiumUrl;

    private String freeAmazon;
    private String premiumAmazon;

    public static RemoteConfig getInstance()
    {
        if (RemoteConfig.INSTANCE == null)
        {
            RemoteConfig.INSTANCE = new RemoteConfig();
        }

        return RemoteConfig.INSTANCE;
    }

    public boolean load(final String filename) throws Exception
    {
        // A null result skips all parsing. A non-null result that is not a JSONObject makes this
        // cast throw ClassCastException, which leaves load.
        final JSONObject configuration = (JSONObject) JsonLoader.load(filename, "UTf-8", false);
        if (configuration != null)
        {
            if (configuration.has("parameters"))
            {
                // getJSONObject throws JSONException when a value is not an object, and that ends
                // load before the later sections, including zips and ads, are reached.
                final JSONObject parameters = configuration.getJSONObject("parameters");
                if (parameters.has("SplashDialog"))
                {
                    this.splashDialog = this.parseSplashDialog(parameters.getJSONObject("SplashDialog"));
                }

                if (parameters.has("TapJoy"))
                {
                    this.parseTapjoy(parameters.getJSONObject("TapJoy"));
                }

                if (parameters.has("freeUrl"))
                {
                    this.freeUrl = parameters.getString("freeUrl");
                }

                if (parameters.has("premiumUrl"))
                {
                    this.premiumUrl = parameters.getString("premiumUrl");
                }

                if (parameters.has("freeAmazon"))
                {
                    this.freeAmazon = parameters.getString("freeAmazon");
                }

                if (parameters.has("premiumAmazon"))
                {
                    this.premiumAmazon = parameters.getString("premiumAmazon");
                }
            }

            // parseZips looks archives up in PlayingData's map, so the section is skipped while
            // that map is null and is not kept for a later load.
            if (configuration.has("zips") && PlayingData.getZips() != null)
            {
                this.parseZips(configuration.getJSONArray("zips"));
            }

            if (configuration.has("ads"))
            {
                // This runs last, so the parameters and zips above are already applied by the time
                // the ads object is passed on unparsed.
                AdsManager.getInstance().load(configuration.getJSONObject("ads"));
            }
        }

        return false;
    }

    /**
     * Builds a new ClipFlags from the SplashDialog object; each absent key leaves that ClipFlags
     * property at its default.
     */
    private ClipFlags parseSplashDialog(JSONObject parameters) throws JSONException
    {
        final ClipFlags dialog = new ClipFlags();

        if (parameters.has("dialogEnable"))
        {
            dialog.setEnabled(parameters.getBoolean("dialogEnable"));
        }

        if (parameters.has("dialogBloquing"))
        {
            // The key is matched exactly as spelled here, so configuration files must use
            // dialogBloquing for the blocking flag.
            dialog.setBlocking(parameters.getBoolean("dialogBloquing"));
        }

        if (parameters.has("urlLink"))
        {
            dialog.setUrl(parameters.getString("urlLink"));
        }

        if (parameters.has("versionName"))
        {
            dialog.setVersionName(parameters.getString("versionName"));
        }

        if (parameters.has("detailsDialog"))
        {
            // Only the first entry whose language equals the device language, ignoring case,
            // supplies the texts; if none matches, message and both button labels stay unset.
            // Example: with device language es and entries en, es, ES, the second entry is used
            // and the loop stops.
            final JSONArray flags = parameters.getJSONArray("detailsDialog");
            final String languageCode = LanguageUtil.getLanguage();

            for (int i = 0; i < flags.length(); i++)
            {
                final JSONObject arrayFlag = flags.getJSONObject(i);

                // The direct cast throws ClassCastException if a language value is not a JSON
                // string, such as a number.
                if (arrayFlag.has("language") && ((String) arrayFlag.get("language")).equalsIgnoreCase(languageCode))
                {
                    if (arrayFlag.has("message"))
                    {
                        dialog.setMessage(arrayFlag.getString("message"));
                    }

                    if (arrayFlag.has("button_ok"))
                    {
                        dialog.setOkButton(arrayFlag.getString("button_ok"));
                    }

                    if (arrayFlag.has("button_cancel"))
                    {
                        dialog.setCancelButton(arrayFlag.getString("button_cancel"));
                    }

                    break;
                }
            }
        }

        return dialog;
    }

    private void parseTapjoy(JSONObject parameters) throws JSONException
    {
        if (parameters.has("enabled"))
        {
            this.tapjoyEnabled = parameters.getBoolean("enabled");
        }

        if (parameters.has("appKey"))
        {
            this.tapjoyAppKey = parameters.getString("appKey");
        }

        if (parameters.has("appId"))
        {
            this.tapjoyAppId = parameters.getString("appId");
        }
    }

    /**
     * Matches each entry to an existing ArchiveInfo by its numeric id; entries without an id, or
     * with an id PlayingData does not hold, are skipped, so no archive is ever added here.
     */
    private void parseZips(JSONArray zipList) throws JSONException
    {
        if (zipList != null)
        {
            for (int i = 0; i < zipList.length(); i++)
            {
                final JSONObject arrayEntry = zipList.getJSONObject(i);

                if (arrayEntry.has("id"))
                {
                    final long id = arrayEntry.getLong("id");
                    final ArchiveInfo zip = PlayingData.getZips().get(id);

                    if (zip != null)
                    {
                        // Stays null unless this same entry carries a version, and the download
                        // URL below is used only when it is set.
                        String version = null;

                        if (arrayEntry.has("version"))
                        {
                            version = arrayEntry.getString("version");
                            zip.setVersion(version);
                        }

                        if (arrayEntry.has("downloadUrl"))
                        {
                            final String downloadUrl = arrayEntry.getString("downloadUrl");

                            // Every @~ in the URL is replaced by the entry's version before it is
                            // stored. Example: version 12 and downloadUrl pack_@~.zip give
                            // pack_12.zip. Without a version the archive's source URL is left
                            // unchanged.
                            if (downloadUrl != null)
                            {
                                if (version != null)
                                {
                                    zip.setSourceUrl(downloadUrl.replace("@~", version));
                                }
                            }
                        }

                        if (arrayEntry.has("md5"))
                        {
                            zip.setMd5(arrayEntry.getString("md5"));
                        }
                    }
                }
            }
        }
    }

    public ClipFlags getSplashDialog()
    {
        return splashDialog;
    }

    public boolean isTapjoyEnabled()
    {
        return tapjoyEnabled;
    }

    public String getTapjoyAppId()
    {
        return tapjoyAppId;
    }

    public String getTapjoyAppKey()
    {
        return tapjoyAppKey;
    }

    public String getFreeUrl()
    {
        return freeUrl;
    }

    public String getPremiumUrl()
    {
        return premiumUrl;
    }

    public String getFreeAmazon()
    {
        return freeAmazon;
    }

    public String getPremiumAmazon()
    {
        return premiumAmazon;
    }
}
