/*
 * Each sound id is mapped to a raw resource and loaded into a SoundPool once, and the sample id is
 * cached. The code also tracks which samples have finished loading. play() starts a sample that is
 * already loaded, or marks it pending; the load-complete callback then starts the pending ones, so
 * a first play is delayed rather than dropped. releaseSound() unloads a sample and clears it from
 * all three structures, so a later play loads it again.
 */
package com.zenradex.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.zenradex.app.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Short UI sounds: 1 = correct answer, 2 = wrong answer. Screens request the sounds they use
 * (loading them ahead) and release them when done; nothing plays while sound is switched off.
 */
public class SoundService {
    private final Context context;
    private final SettingsManager settings;
    private final SoundPool soundPool;
    /** Sound id → SoundPool sample id of the loaded sounds. */
    private final SparseIntArray samples = new SparseIntArray();
    private final Set<Integer> loadedSamples = new HashSet<>();
    /** Samples asked to play before they finished loading. */
    private final Set<Integer> pendingSamples = new HashSet<>();

    @SuppressWarnings("deprecation")
    public SoundService(Context context, SettingsManager settings) {
        this.context = context;
        this.settings = settings;
        // Up to two sounds play at once, on the music stream.
        soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                // A nonzero status is a failed load; the sample is not marked loaded and is not
                // played.
                if (status != 0)
                    return;
                loadedSamples.add(sampleId);
                // remove() returns true only when play() asked for this sample while it was
                // loading; it is played once and cleared.
                if (pendingSamples.remove(sampleId))
                    pool.play(sampleId, 1f, 1f, 1, 0, 1f);
            }
        });
    }

    public void play(int soundId) {
        if (!settings.isSoundEnabled())
            return;
        int sample = load(soundId);
        // 0 means the id has no sound resource; for example, play(3) does nothing.
        if (sample == 0)
            return;
        if (loadedSamples.contains(sample))
            soundPool.play(sample, 1f, 1f, 1, 0, 1f);
        else
            pendingSamples.add(sample);
    }

    public void requestSound(int... soundIds) {
        for (int soundId : soundIds)
            load(soundId);
    }

    public void releaseSound(int... soundIds) {
        for (int soundId : soundIds) {
            int sample = samples.get(soundId);
            if (sample != 0) {
                soundPool.unload(sample);
                samples.delete(soundId);
                loadedSamples.remove(sample);
                pendingSamples.remove(sample);
            }
        }
    }

    private int load(int soundId) {
        int sample = samples.get(soundId);
        // SparseIntArray returns 0 for a missing key, so 0 also means not loaded yet; each id is
        // loaded once until it is released.
        if (sample == 0) {
            int resource = getResource(soundId);
            if (resource == 0)
                return 0;
            sample = soundPool.load(context, resource, 1);
            samples.put(soundId, sample);
        }
        return sample;
    }

    private static int getResource(int soundId) {
        switch (soundId) {
            case 1:
                return R.raw.sound_correct;
            case 2:
                return R.raw.sound_wrong;
            default:
                return 0;
        }
    }
}
