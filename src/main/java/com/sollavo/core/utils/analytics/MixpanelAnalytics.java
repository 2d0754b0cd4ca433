/*
 * Sends analytics events through the Mixpanel library using one lazily created instance. The
 * client features must provide a token when the instance is first built; without one, every
 * tracking call does nothing for the rest of the process. The user is identified by a random id
 * that is stored in preferences, and the client id is registered once as a super property. Each
 * track method builds a JSON object of user id, station id and station name, adds fields specific
 * to the event, and passes it to the private mixPanelTrack().
 */
package com.sollavo.core.utils.analytics;

import android.content.Context;
import android.util.Base64;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.sollavo.core.clients.SollavoDataStore;
import com.sollavo.core.models.ClientModel;
import com.sollavo.core.models.PlayingSongsModel;
import com.sollavo.core.models.SongModel;
import com.sollavo.v2.common.PreferenceSettings;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelAnalytics {

    /**
     * Creation is not synchronized. The Context from the first getInstance() call is the one used,
     * and later Context arguments are ignored.
     */
    private static MixpanelAnalytics instance;
    private MixpanelAPI mixPanel = null;

    private static final String USER_ID_KEY = "userID";
    private MixpanelAnalytics(Context context) {
        if (SollavoDataStore.getInstance().getClientFeatures() != null) {
            String tokenId = SollavoDataStore.getInstance().getClientFeatures().getMixPanelAnalyticsId();
            if (tokenId != null) {
                this.mixPanel = MixpanelAPI.getInstance(context, tokenId);
                this.mixPanel.identify(getTrackingDistinctId());
                // Here identity as super properties - property that associate with every call
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put(USER_ID_KEY, getClientId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The "Once" variant leaves a value that is already registered unchanged, so a
                // client id loaded later does not replace an earlier one.
                this.mixPanel.registerSuperPropertiesOnce(jsonObject);
            }
        }
    }


    public static MixpanelAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new MixpanelAnalytics(context);
        }
        return instance;
    }

    public void freeMixPanel() {
        if (this.mixPanel != null) {
            // Only sends queued events. The instance stays usable afterwards.
            this.mixPanel.flush();
        }
    }

    private String getTrackingDistinctId() {
        String ret = PreferenceSettings.getInstance().getMixPanelIndentify();
        // An id is generated only on first use and is then kept in preferences, so the same id is
        // reused on later launches.
        if (ret == null) {
            ret = generateDistinctId();
            PreferenceSettings.getInstance().setMixPanelIndentify(ret);
        }
        return ret;
    }

    private String generateDistinctId() {
        Random random = new Random();
        byte[] randomBytes = new byte[32];
        random.nextBytes(randomBytes);
        // 32 random bytes encode to 43 Base64 characters without padding (44 with it). Newlines
        // are suppressed.
        return Base64.encodeToString(randomBytes, Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Null while the client model is not loaded; put() then leaves the user id out.
     */
    private String getClientId() {
        ClientModel clientModel = SollavoDataStore.getInstance().getClientModel(false);
        return clientModel != null ? clientModel.getClientId() : null;
    }

    public void mixPanelTrack(String eventName) {
        mixPanelTrack(eventName, null);
    }

    private void mixPanelTrack(String eventName, JSONObject properties) {
        if (this.mixPanel != null) {
            // A null properties object sends the bare event name.
            if (properties == null) {
                this.mixPanel.track(eventName);
            } else {
                this.mixPanel.track(eventName, properties);
            }
        }
    }

    public void trackApplicationLaunch() {
        // Nothing is tracked until the client model is loaded. The model is looked up again for
        // the id inside the block.
        if(SollavoDataStore.getInstance().getClientModel(false) != null) {
            JSONObject properties = new JSONObject();
            try {
                properties.put(USER_ID_KEY, SollavoDataStore.getInstance().
                        getClientModel(false).getClientId());
                properties.put("stationId", SollavoDataStore.getInstance().getCurrentStationId());
                properties.put("stationName", SollavoDataStore.getInstance().getCurrentStationName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mixPanelTrack("Launching Application", properties);
        }
    }

    public void trackOnPlayButtonClick(PlayingSongsModel currentPlayingSong, boolean isLive) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(USER_ID_KEY, getClientId());
            properties.put("stationId", SollavoDataStore.getInstance().getCurrentStationId());
            properties.put("stationName", SollavoDataStore.getInstance().getCurrentStationName());
            if (currentPlayingSong != null) {
                SongModel currentSong = currentPlayingSong.getCurrentSong();
                if (currentSong != null) {
                    properties.put("currentSongName", currentSong.getTitle());
                    properties.put("currentSongArtist", currentSong.getArtist());
                }
            }
            properties.put("isLive", isLive);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixPanelTrack("Play button clicked", properties);
    }

    public void trackOnStopButtonClick(PlayingSongsModel currentPlayingSong, boolean isLive) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(USER_ID_KEY, getClientId());
            properties.put("stationId", SollavoDataStore.getInstance().getCurrentStationId());
            properties.put("stationName", SollavoDataStore.getInstance().getCurrentStationName());
            if (currentPlayingSong != null) {
                SongModel playingSong = currentPlayingSong.getCurrentSong();
                if (playingSong != null) {
                    properties.put("currentSongName", playingSong.getTitle());
                    properties.put("currentSongArtist", playingSong.getArtist());
                }
            }
            properties.put("isLive", isLive);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixPanelTrack("Stop/Pause button clicked", properties);
    }

    public void trackOnTabSwitched(String tabName) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(USER_ID_KEY, getClientId());
            properties.put("stationId", SollavoDataStore.getInstance().getCurrentStationId());
            properties.put("stationName", SollavoDataStore.getInstance().getCurrentStationName());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The tab name becomes part of the event name, so each tab is a separate event. A null
        // name yields "Switched to null".
        mixPanelTrack("Switched to " + tabName, properties);
    }

    public void trackOnVideoButtonClick(SongModel song) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(USER_ID_KEY, getClientId());
            properties.put("stationId", SollavoDataStore.getInstance().getCurrentStationId());
            properties.put("stationName", SollavoDataStore.getInstance().getCurrentStationName());
            // Song fields are added only for a non-null song. A null title or id is dropped by
            // put().
            if (song != null) {
                properties.put("playlistSongName", song.getTitle());
                properties.put("playlistSongId", song.getLikeID());
                properties.put("playlistSongVideoLink", song.getVideoID());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mixPanelTrack("Video button clicked", properties);
    }
}
