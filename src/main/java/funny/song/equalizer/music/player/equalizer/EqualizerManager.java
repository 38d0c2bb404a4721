/*
 * Detects which audio effects the device offers and builds a preset list of 22 built-in equalizer
 * presets followed by user presets stored as JSON in shared preferences. It then drives the
 * platform Equalizer, BassBoost, PresetReverb and Virtualizer for one MediaPlayer session. The
 * constructor probes effect support, restores the saved bass, reverb and surround values, and
 * reads band count, center frequencies and level range from a throwaway session. attachToPlayer
 * creates the effects on the player's session and applies the selected preset; selectPreset and
 * the three setters change them later and write results back to preferences. release frees the
 * handles, so attachToPlayer must run again to recreate them.
 */
package funny.song.equalizer.music.player.equalizer;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.PresetReverb;
import android.media.audiofx.Virtualizer;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;

import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.model.EqualizerPreset;
import funny.song.equalizer.music.player.model.EqualizerExData;
import funny.song.equalizer.music.player.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Manages the equalizer presets and the audio effects (equalizer, bass boost,
 * virtualizer, preset reverb) attached to the player.
 */
public class EqualizerManager {

    private static final String TAG = "EqualizerManager";

    /**
     * default (flat) equalizer preset, the first entry of the preset list
     */
    public static EqualizerPreset defaultPreset = new EqualizerPreset(0, R.string.eq_name_null, R.drawable.eq_null, 0,
            0, 0, 0, 0);

    /**
     * A list of the presets of the current equalizer
     */
    private List<EqualizerPreset> presets;

    /**
     * Not all the presets of the equalizer, but a group of presets for UI
     */
    private List<EqualizerPreset> selectedPresets;

    /**
     * Currently used equalizer
     */
    private EqualizerPreset selectedPreset;

    /**
     * Preferences utility
     */
    private SharedPreferences preferences = AppContext.getInstance().getPreferences();

    /**
     * system equalizer handle
     */
    private Equalizer equalizer;

    /**
     * Set only when a virtualizer descriptor carries the exact uuid checked in the constructor;
     * any virtualizer type sets hasVirtualizer regardless.
     */
    private boolean hasVirtualizerUuid;
    /**
     * The has* flags come only from the constructor's effect query and gate the effect calls; when
     * an effect type is absent its setter leaves the value untouched but still saves the settings.
     */
    private boolean hasVirtualizer;
    private Virtualizer virtualizer;

    private boolean hasBassBoost;

    private boolean hasEqualizer;

    private boolean hasPresetReverb;


    private PresetReverb presetReverb;
    private BassBoost bassBoost;

    /**
     * Filled by readBandLevels; stays 0 when the device has no equalizer or the probe throws
     * first, and then every band loop runs zero times.
     */
    private int bandCount;

    /**
     * One entry per band, in the milliHertz unit of getCenterFreq; refreshed from the attached
     * equalizer in attachToPlayer.
     */
    private int[] centerFreqValues;

    public int[] getCenterFreqs() {
        // Returns an empty array instead of null when the band probe never filled the field, so
        // callers can iterate without a check.
        return centerFreqValues != null ? centerFreqValues : new int[0];
    }

    /**
     * Per-band levels read before a preset is applied; selectPreset and setBandLevel do not update
     * it.
     */
    private short[] bandLevels;

    /**
     * Two entries from getBandLevelRange, in millibels: index 0 is the lowest level, index 1 the
     * highest.
     */
    private short[] bandLevelRange;

    private short upperBandLevel;

    public Pair<Short, Short> getBandLevelRange() {
        // The pair's first value is the upper limit and the second the lower, the reverse of
        // bandLevelRange; both are 0 if the probe did not run.
        return new Pair<>(upperBandLevel, lowerBandLevel);
    }

    private short lowerBandLevel;

    /**
     * Last player passed to attachToPlayer; its audio session is the one the effects are bound to.
     */
    private MediaPlayer mediaPlayer;

    /**
     * Bass, reverb and surround values persisted as JSON under equalizer_rbp_tag; a value of -1
     * makes attachToPlayer use its fallback of 52 or PRESET_NONE.
     */
    private EqualizerExData effectSettings;

    public EqualizerExData getEffectSettings() {
        return effectSettings;
    }


    /**
     * Lazily creates one shared instance, so the effect probe and preference reads run on the
     * first call.
     */
    public static EqualizerManager getInstance() {
        if (instance == null) {
            instance = new EqualizerManager();
        }
        return instance;
    }

    private static EqualizerManager instance = null;

    public EqualizerManager() {

        // Lists every effect implementation on the device; the loop only records which effect
        // types exist.
        AudioEffect.Descriptor[] descriptors = AudioEffect.queryEffects();
        // Get the supported effects list
        if (descriptors != null && descriptors.length > 0) {
            for (AudioEffect.Descriptor descriptor : descriptors) {
                Logger.info(TAG, descriptor.name.toString() + ", type: " + descriptor.type.toString());

                if (descriptor.type.equals((AudioEffect.EFFECT_TYPE_VIRTUALIZER))) {
                    hasVirtualizer = true;
                    if (descriptor.uuid.equals(UUID
                            .fromString("1d4033c0-8557-11df-9f2d-0002a5d5c51b"))) {
                        hasVirtualizerUuid = true;
                    }
                } else if (descriptor.type.equals((AudioEffect.EFFECT_TYPE_BASS_BOOST))) {
                    hasBassBoost = true;
                } else if (descriptor.type.equals(AudioEffect.EFFECT_TYPE_EQUALIZER)) {
                    hasEqualizer = true;
                } else if (descriptor.type.equals((AudioEffect.EFFECT_TYPE_PRESET_REVERB))) {

                    hasPresetReverb = true;
                }

            }
        }

        // Restores what storeEffectSettings wrote; with nothing stored, a fresh EqualizerExData is
        // used instead.
        String json = preferences.getString("equalizer_rbp_tag", "");
        if (!TextUtils.isEmpty(json)) {
            Gson gson = new Gson();
            effectSettings = gson.fromJson(json, EqualizerExData.class);
        } else {
            effectSettings = new EqualizerExData(500, 0, 0);
        }
        // Depends on hasEqualizer, so it must run after the descriptor loop above.
        readBandLevels();
    }

    /**
     * Initialize system provides eq.
     */
    private void initPresets() {
        // The old list is cleared before being replaced, so a caller still holding it sees it
        // empty.
        if (presets != null) {
            presets.clear();
        }

        presets = new ArrayList<>();
        // The order of this list matters: preset ids 0 to 21 match their list index, and
        // getSelectedPreset reads a stored built-in id straight as an index into this list.
        presets.add(defaultPreset);
        //rock
        presets.add(new EqualizerPreset(1, R.string.eq_name_rock, R.drawable.eq_rock, 5, 3, -1, 3, 5));
        //Bass
        presets.add(new EqualizerPreset(2, R.string.eq_name_Bass_boost, R.drawable.eq_bass, 6, 4, 1, 0, 0));
        //classical
        presets.add(new EqualizerPreset(3, R.string.eq_name_classical, R.drawable.eq_classical, 5, 3, -2, 4, 4));
        //Hip hop
        presets.add(new EqualizerPreset(4, R.string.eq_name_hip_hop, R.drawable.eq_hiphop, 5, 3, 0, 1, 3));
        //pop
        presets.add(new EqualizerPreset(5, R.string.eq_name_popular, R.drawable.eq_popular, -1, 2, 5, 1, -2));
        //jazz
        presets.add(new EqualizerPreset(6, R.string.eq_name_jazz, R.drawable.eq_jazz, 4, 2, -2, 2, 5));
        //dance
        presets.add(new EqualizerPreset(7, R.string.eq_name_dance, R.drawable.eq_dance, 6, 0, 2, 4, 1));
        //ordinary
        presets.add(new EqualizerPreset(8, R.string.eq_name_ordinary, R.drawable.eq_ordinary, 3, 0, 0, 0, 3));
        //metal
        presets.add(new EqualizerPreset(9, R.string.eq_name_Heavy_metal, R.drawable.eq_heavy_metal, 4, 1, 9, 3, 0));
        //Deep
        presets.add(new EqualizerPreset(10, R.string.eq_name_depth, R.drawable.eq_depth, 6, 5, 0, 3, 0));
        //latin
        presets.add(new EqualizerPreset(11, R.string.eq_name_latin, R.drawable.eq_latin, 5, 0, 0, 0, -5));
        //electronic
        presets.add(new EqualizerPreset(12, R.string.eq_name_electronic, R.drawable.eq_electronic, 5, 0, 3, 0, -4));
        //leisure
        presets.add(new EqualizerPreset(13, R.string.eq_name_leisure, R.drawable.eq_leisure, 5, 0, -1, -4, 3));
        //Open sound
        presets.add(new EqualizerPreset(14, R.string.eq_name_open_sound, R.drawable.eq_open_sound, 3, 0, -1, 0, 3));
        //Ballad
        presets.add(new EqualizerPreset(15, R.string.eq_name_ballad, R.drawable.eq_ethnic, 3, 0, 0, 2, -1));
        //Pure play
        presets.add(new EqualizerPreset(16, R.string.eq_name_pure_play, R.drawable.eq_pure_play, 5, 3, 2, 4, 4));
        //Treble enhanced
        presets.add(new EqualizerPreset(17, R.string.eq_name_treble_enhanced, R.drawable.eq_treble_enhanced, 0, 0, 1, 4, 6));
        //Audio enhancement
        presets.add(new EqualizerPreset(18, R.string.eq_name_audio_enhancement, R.drawable.eq_volume_up, 6, 3, 1, 3, 6));
        //headphones
        presets.add(new EqualizerPreset(19, R.string.eq_name_headphones, R.drawable.eq_headphones, -3, -2, 3, 2, -1));
        //piano
        presets.add(new EqualizerPreset(20, R.string.eq_name_piano, R.drawable.eq_piano, -3, 0, 3, -1, 1));
        //R&B
        presets.add(new EqualizerPreset(21, R.string.eq_name_rb, R.drawable.eq_rb, 3, 2, 2, 4, 4));

        //initialized custom eq
        List<EqualizerPreset> custom = loadCustomPresets();
        // Custom presets follow the built-in ones; after a removal their list index no longer
        // equals their id.
        presets.addAll(custom);

    }

    public List<EqualizerPreset> getPresets() {
        if (presets == null) {
            initPresets();
        }
        return presets;
    }

    /**
     * Load the user customized equalizer
     */
    private List<EqualizerPreset> loadCustomPresets() {
        // Keys from 22 up to nextId minus 1 are read, and removed presets, stored as an empty
        // string, are skipped. With no stored counter the default 0 makes the loop run zero times.
        // For example, nextId 25 with key 23 blanked yields the presets stored under 22 and 24.
        int nextId = preferences.getInt("custom_equalizer_next_id", 0);
        List<EqualizerPreset> customPresets = new ArrayList<>();
        // custom presets are stored from id 22 on
        for (int i = 22; i < nextId; i++) {
            String jsonString = preferences.getString("custom_equalizer_tag" + i, "");
            if (!TextUtils.isEmpty(jsonString)) {
                Gson gson = new Gson();
                EqualizerPreset equalizerPreset = gson.fromJson(jsonString, EqualizerPreset.class);
                customPresets.add(equalizerPreset);
            }
        }
        Logger.info(TAG, "custom Equalizer size :" + customPresets.size());
        return customPresets;
    }

    /**
     * The first eight presets and the currently selected equalizer are provided to the UI interface.
     */
    private void initSelectPresets() {

        selectedPresets = new ArrayList<>();
        if (presets == null) {
            initPresets();
        }
        // Needs at least eight presets, which the 22 built-ins provide; addAll copies the subList
        // view into the new list.
        selectedPresets.addAll(presets.subList(0, 8));

        // The current selection is appended as a ninth entry only when it is not among the first
        // eight, as judged by EqualizerPreset.equals.
        EqualizerPreset selected = getSelectedPreset();
        if (!selectedPresets.contains(selected)) {
            selectedPresets.add(selected);
        }

    }

    /**
     * Built once and then changed in place by selectPreset; later changes to presets do not
     * rebuild it.
     */
    public List<EqualizerPreset> getSelectPresets() {

        if (selectedPresets == null) {
            Logger.info(TAG, "---initSelectsAllEqualizer-----getEqualizerSelectDatas:");
            initSelectPresets();
        }

        Logger.info(TAG, "--------getEqualizerSelectDatas:" + selectedPresets.size());
        return selectedPresets;
    }

    public EqualizerPreset getSelectedPreset() {


        if (presets == null) {
            initPresets();
        }

        // The default 0 picks the flat preset when nothing has been saved yet.
        int selectId = preferences.getInt("select_equalizer_tag_id", 0);
        Logger.info(TAG, "----selectId:" + selectId);
        // A custom id (22 on) is read from its own stored key, since removals shift custom presets
        // in the list. If that key is empty, selection falls back to the flat preset at index 0.
        if (selectId >= 22) {
            String jsonString = preferences.getString("custom_equalizer_tag" + selectId, "");
            if (TextUtils.isEmpty(jsonString)) {
                Logger.warn(TAG, "getSelectEqualizer null returm 0");
                selectedPreset = presets.get(0);
            } else {
                Gson gson = new Gson();
                // Deserializing creates a new object on each call, so selectedPreset is replaced
                // on every read rather than taken from presets.
                selectedPreset = gson.fromJson(jsonString, EqualizerPreset.class);
            }
        } else {
            Logger.info(TAG, "-----------mEqualizerDatas:" + presets.size());
            // Built-in ids 0 to 21 index the list directly, which holds because initPresets adds
            // them in id order.
            selectedPreset = presets.get(selectId);
        }
        return selectedPreset;
    }

    /**
     * Remove the custom equalizer.
     *
     * @param preset The equalizer to be deleted.
     */
    public void removePreset(EqualizerPreset preset) {
        // Null input is ignored.
        if (preset != null) {
            //Only custom presets (presetId >= 22) can be removed
            if (preset.presetId < 22) {
                Logger.warn(TAG, " only del custom eq");
            } else {
                SharedPreferences.Editor customEditor = preferences.edit();
                // The key is blanked, not deleted, so loadCustomPresets skips it while
                // custom_equalizer_next_id keeps growing and ids are not reused.
                customEditor.putString("custom_equalizer_tag" + preset.presetId, "");
                customEditor.apply();

                // List removal relies on EqualizerPreset.equals; selectedPresets and the stored
                // selection id are left as they are.
                presets.remove(preset);
            }
        }
    }

    /**
     * Select the equalizer, settings the presets, and how to save
     *
     * @param preset The current select equalizer
     */
    public void selectPreset(EqualizerPreset preset) {
        Logger.info(TAG, " selectPreset:" + preset);
        // selectedPreset must already be set, by getSelectedPreset, getSelectPresets or
        // attachToPlayer. Reselecting an equal preset returns at once and leaves the effect
        // settings unchanged.
        if (selectedPreset.equals(preset)) {
            Logger.info(TAG, " selectPreset same return");
            return;
        }

        if (preset != null) {
            preferences.edit().putInt("select_equalizer_tag_id", preset.presetId).apply();

            // A preset not yet in the list is taken as a new custom one: its JSON goes under
            // custom_equalizer_tag plus the counter, and the counter is bumped. The counter
            // defaults to 22 here, so the first custom preset lands under key 22 and the counter
            // becomes 23.
            if (!presets.contains(preset)) {
                Gson gson = new Gson();
                String jsonString = gson.toJson(preset);
                SharedPreferences.Editor customEditor = preferences.edit();
                int nextId = preferences.getInt("custom_equalizer_next_id", 22);
                customEditor.putInt("custom_equalizer_next_id", nextId + 1);
                customEditor.putString("custom_equalizer_tag" + nextId, jsonString);
                customEditor.apply();

            }

            //record current select equalizer
            selectedPreset = preset;

            try {
                if (equalizer != null && hasEqualizer) {
                    // Preset 0 turns the equalizer off, but its band levels are still written
                    // below.
                    if (selectedPreset.presetId == 0) {
                        equalizer.setEnabled(false);
                    } else {
                        equalizer.setEnabled(true);
                    }

                    // Stops at the shorter of the device band count and the preset's band array;
                    // any extra device bands keep their current level.
                    for (short i = 0; i < bandCount && i < selectedPreset.bands.length; i++) {
                        equalizer.setBandLevel(i, selectedPreset.bands[i]);
                        Logger.info(TAG, "selectPreset bandLevel[" + i + "]:" + equalizer.getBandLevel(i));
                    }
                }

                /*
                 * keep the preset lists in sync with the selection.
                 */
                if (!presets.contains(selectedPreset)) {
                    presets.add(selectedPreset);
                }

                // selectedPresets must already be built by getSelectPresets. The list is held to
                // at most nine entries: with nine, the last is dropped before the new selection is
                // appended, so the eight fixed presets plus one recent pick remain.
                if (!selectedPresets.contains(selectedPreset)) {
                    if (selectedPresets.size() > 8) {
                        selectedPresets.remove(selectedPresets.size() - 1);
                    }
                    selectedPresets.add(selectedPreset);
                } else {
                    // The trim also runs when the selection is already listed, dropping the last
                    // entry once the list holds more than eight.
                    if (selectedPresets.size() > 8) {
                        selectedPresets.remove(selectedPresets.size() - 1);
                    }
                }
            } catch (Exception e){
                e.printStackTrace();
            }
            Log.e(TAG, "aaaa"+ Build.BRAND + "  " + Build.MODEL);
            // Reapplies the stored bass, reverb and surround values after every preset change;
            // each call also persists effectSettings.
            setBassBoostStrength(effectSettings.bassStrength);
            setReverbPreset(effectSettings.reverbPreset);
            setVirtualizerStrength(effectSettings.surroundStrength);
        }
    }


    public void setBassBoostStrength(short strength) {
        //Settings bass
        try {
            // The effect is touched only when the device reports strength support; otherwise the
            // requested value is just recorded when the effect type exists.
            if (hasBassBoost && bassBoost != null && bassBoost.getStrengthSupported()) {
                bassBoost.setStrength(strength);
                // The finally block replaces this rounded read-back with the requested strength,
                // so the stored value is the request, not the device's rounding.
                effectSettings.bassStrength = bassBoost.getRoundedStrength();

                if (!bassBoost.getEnabled())
                    bassBoost.setEnabled(true);
            } else if (hasBassBoost) {
                effectSettings.bassStrength = strength;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even when setStrength throws, so the request is recorded and saved either way;
            // without bass boost the old value is kept and still saved.
            if (hasBassBoost) {
                effectSettings.bassStrength = strength;
            }
            storeEffectSettings();
        }
    }

    public void setReverbPreset(short reverbPreset) {
        //Settings reverb
        try {
            if (hasPresetReverb && presetReverb != null) {
                presetReverb.setPreset(reverbPreset);
                // As with bass boost, the finally block overwrites this read-back with the
                // requested preset whenever reverb exists, then saves.
                effectSettings.reverbPreset = presetReverb.getPreset();

                if (!presetReverb.getEnabled())
                    presetReverb.setEnabled(true);
            } else if (hasPresetReverb) {
                effectSettings.reverbPreset = reverbPreset;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (hasPresetReverb) {
                effectSettings.reverbPreset = reverbPreset;
            }
            storeEffectSettings();
        }
    }

    public void setVirtualizerStrength(short strength) {
        //Set surrounded voice
        try {
            // Same pattern as setBassBoostStrength: strength support is needed to touch the
            // effect, and the finally block stores the requested value whenever a virtualizer
            // exists.
            if (hasVirtualizer && virtualizer != null
                    && virtualizer.getStrengthSupported()) {

                virtualizer.setStrength(strength);
                effectSettings.surroundStrength = virtualizer
                        .getRoundedStrength();

                if (!virtualizer.getEnabled())
                    virtualizer.setEnabled(true);
            } else if (hasVirtualizer) {
                effectSettings.surroundStrength = strength;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (hasVirtualizer) {
                effectSettings.surroundStrength = strength;
            }
            storeEffectSettings();
        }
    }

    /**
     * Keeps the bass, surround and reverb settings across restarts (read back in the constructor).
     */
    private void storeEffectSettings() {
        // Serializes the whole object each time, so the three values are always written together.
        preferences.edit().putString("equalizer_rbp_tag", new Gson().toJson(effectSettings)).apply();
    }

    public void setAllEnabled(boolean enabled) {
    }

    /**
     * Changes one band directly. The change is stored neither in the selected preset nor in
     * bandLevels, and failures are only printed. Enabling first makes a UI edit take effect even
     * after the flat preset turned the equalizer off.
     */
    public void setBandLevel(short band, short bandLevel) {
        //Apply a band level change from the UI
        try {
            if (equalizer != null) {
                if (!equalizer.getEnabled())
                    equalizer.setEnabled(true);

                equalizer.setBandLevel(band, bandLevel);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Read the bands and band level range of the device equalizer
     */
    private void readBandLevels() {

        MediaPlayer mediaplayer = null;
        Equalizer mequalizer = null;

        try {
            if (hasEqualizer) {
                // A temporary player supplies an audio session, so the equalizer can be queried
                // before any real player is attached.
                mediaplayer = new MediaPlayer();
                mequalizer = new Equalizer(0, mediaplayer.getAudioSessionId());
                // Kept disabled because it is only read from.
                mequalizer.setEnabled(false);

                bandCount = mequalizer.getNumberOfBands();

                centerFreqValues = new int[bandCount];

                bandLevels = new short[bandCount];

                for (short i = 0; i < bandCount; i++) {
                    centerFreqValues[i] = mequalizer.getCenterFreq(i);
                    bandLevels[i] = mequalizer.getBandLevel(i);

                    Logger.info(TAG,
                            "bandLevel[" + i + "]:" + bandLevels[i]
                                    + " mEQCenterFreq[" + i + "]:"
                                    + centerFreqValues[i]);
                }

                // The lower and upper fields are set only when the platform returns an array.
                bandLevelRange = mequalizer.getBandLevelRange();
                if (bandLevelRange != null) {
                    lowerBandLevel = bandLevelRange[0];
                    upperBandLevel = bandLevelRange[1];
                    Logger.info(TAG, "mLowerEqualizerBandLevel:" + lowerBandLevel
                            + " mUpperEqualizerBandLevel:" + upperBandLevel);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Both handles are released in finally, so the probe does not keep its session or
            // effect alive after a failure.
            if (mediaplayer != null) {
                mediaplayer.release();
            }
            if (mequalizer != null) {
                mequalizer.release();
            }
        }

    }

    /**
     * Audio effect and mediaplayer matching
     * @param mp MediaPlayer
     */
    public void attachToPlayer(MediaPlayer mp) {
        // Null players are ignored, leaving any earlier effects in place.
        if (mp == null) return;
        mediaPlayer = mp;
        try {
            // Priority 0 on the player's session; each effect starts disabled and is enabled
            // further down only for a non-flat preset.
            equalizer = new Equalizer(0, mp.getAudioSessionId());
            equalizer.setEnabled(false);

            // Each optional effect has its own try, so failing to create one does not stop the
            // others.
            try {
                virtualizer = new Virtualizer(0, mp.getAudioSessionId());
                virtualizer.setEnabled(false);

                Logger.info(TAG, "----mVirtualizer.getRoundedStrength:" + virtualizer.getRoundedStrength());

                Virtualizer.Settings mVirtualizerSettings = virtualizer.getProperties();
                // Settings are copied through their string form and given strength 1000, the top
                // of the platform's 0 to 1000 range; the stored strength replaces this further
                // down.
                Virtualizer.Settings tmpVirtualizerSetting = new Virtualizer.Settings(
                        mVirtualizerSettings.toString());

                tmpVirtualizerSetting.strength = (short) 1000;

                virtualizer.setProperties(tmpVirtualizerSetting);
                Logger.info(TAG, "-2---mVirtualizer.getRoundedStrength:" + virtualizer.getRoundedStrength());

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                bassBoost = new BassBoost(0, mp.getAudioSessionId());
                bassBoost.setEnabled(false);
                Logger.info(TAG, "----mBassBoost.getRoundedStrength:" + bassBoost.getRoundedStrength());

                BassBoost.Settings mBassSettings = bassBoost.getProperties();
                BassBoost.Settings tmpBassBoostSetting = new BassBoost.Settings(
                        mBassSettings.toString());

                tmpBassBoostSetting.strength = (short) 1000;
                bassBoost.setProperties(tmpBassBoostSetting);
                // A send level of 1.0 is full level for auxiliary effects on this player.
                mp.setAuxEffectSendLevel(1.0f);
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                presetReverb = new PresetReverb(0, mp.getAudioSessionId());

                // Starts with no reverb; the stored preset is applied later.
                presetReverb.setPreset(PresetReverb.PRESET_NONE);
                presetReverb.setEnabled(false);
                mp.setAuxEffectSendLevel(1.0f);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (hasEqualizer) {

                // Loads the saved selection if selectPreset has not set one yet.
                if (selectedPreset == null) {
                    selectedPreset = getSelectedPreset();
                }

                Logger.info(TAG, "setupVisualizerFxAndUI----mSelectEqualizerData:"
                        + selectedPreset.toString());
                if (selectedPreset.presetId == 0 && equalizer != null) {
                    equalizer.setEnabled(false);
                } else {
                    equalizer.setEnabled(true);

                    // Each band up to bandCount and the preset length is read into
                    // centerFreqValues and bandLevels before the preset level is written, so
                    // bandLevels keeps the levels from before this preset.
                    for (short i = 0; i < bandCount && i < selectedPreset.bands.length; i++) {
                        centerFreqValues[i] = equalizer.getCenterFreq(i);
                        bandLevels[i] = equalizer.getBandLevel(i);

                        Logger.info(TAG, "bandLevel[" + i + "]:" + bandLevels[i]
                                + " mEQCenterFreq[" + i + "]:"
                                + centerFreqValues[i]);

                        equalizer.setBandLevel(i, selectedPreset.bands[i]);
                        Logger.info(TAG, "setupVisualizerFxAndUI 2 bandLevel[" + i
                                + "]:" + equalizer.getBandLevel(i));

                    }
                    mp.setAuxEffectSendLevel(1.0f);
                }
            } else {
                // Without equalizer support the handle created above is switched off.
                equalizer.setEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (hasBassBoost) {
            try {
                if (bassBoost != null) {
                    // The flat preset disables bass boost here, though a later selectPreset call
                    // enables it again through setBassBoostStrength when strength is supported.
                    if (selectedPreset.presetId == 0) {
                        bassBoost.setEnabled(false);
                    } else {
                        bassBoost.setEnabled(true);
                    }

                    BassBoost.Settings mBassSettings = bassBoost.getProperties();
                    BassBoost.Settings tmpBassBoostSetting = new BassBoost.Settings(
                            mBassSettings.toString());

                    // -1 means no saved strength and falls back to 52; any other stored value, 0
                    // included, is used as is.
                    if (effectSettings.bassStrength == -1) {
                        tmpBassBoostSetting.strength = (short) 52;
                    } else {
                        tmpBassBoostSetting.strength = effectSettings.bassStrength;
                    }
                    bassBoost.setProperties(tmpBassBoostSetting);
                    mp.setAuxEffectSendLevel(1.0f);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (hasPresetReverb) {
            try {
                if (presetReverb != null) {
                    if (selectedPreset.presetId == 0) {
                        presetReverb.setEnabled(false);
                    } else {
                        presetReverb.setEnabled(true);
                    }

                    // -1 falls back to PRESET_NONE; otherwise the stored reverb preset is applied.
                    if (effectSettings.reverbPreset == -1) {
                        presetReverb.setPreset(PresetReverb.PRESET_NONE);
                    } else {
                        presetReverb.setPreset(effectSettings.reverbPreset);
                    }
                    mp.setAuxEffectSendLevel(1.0f);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (hasVirtualizer) {

            try {
                if (virtualizer != null) {

                    if (selectedPreset.presetId == 0) {
                        virtualizer.setEnabled(false);
                    } else {
                        virtualizer.setEnabled(true);
                    }

                    Virtualizer.Settings mVirtualizerSettings = virtualizer.getProperties();
                    Virtualizer.Settings tmpVirtualizerSetting = new Virtualizer.Settings(
                            mVirtualizerSettings.toString());
                    // Same fallback as bass boost: -1 becomes 52.
                    if (effectSettings.surroundStrength == -1) {
                        tmpVirtualizerSetting.strength = (short) 52;
                    } else {
                        tmpVirtualizerSetting.strength = effectSettings.surroundStrength;
                    }
                    virtualizer.setProperties(tmpVirtualizerSetting);

                    mp.setAuxEffectSendLevel(1.0f);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Release handle
     */
    public void release(){
        // Each handle is released and nulled; selectPreset and setBandLevel then skip the
        // equalizer until attachToPlayer rebuilds the effects.
        if(equalizer != null){
            equalizer.release();
            equalizer = null;
        }
        if(bassBoost != null){
            bassBoost.release();
            bassBoost = null;
        }
        if(presetReverb != null){
            presetReverb.release();
            presetReverb = null;
        }
        if(virtualizer != null){
            virtualizer.release();
            virtualizer = null;
        }
    }

}
