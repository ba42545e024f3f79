/*
 * Host replacement, not the game's code: MicroEmulator's WAV player. The emulator's own class of
 * this name answers getState() with CLOSED whatever happens and its realize and prefetch do
 * nothing, while the game starts an effect only from PREFETCHED and waits for its effect player to
 * be back in PREFETCHED before it starts the music; so the game froze. Manager.createPlayer builds
 * this class by name for "audio/x-wav", so this one, compiled ahead of the emulator's jar, is the
 * one that runs. It keeps the JSR 135 states, plays the data with javax.sound.sampled where the
 * machine has an audio line and, where it has none, stays silent for the clip's length; either way
 * it goes STARTED and back to PREFETCHED and tells its PlayerListeners. Its VolumeControl, which
 * the emulator's class lacks, keeps the level and mute and applies them to the clip's gain.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

class SampledAudioPlayer implements Player {
    private final Vector listeners = new Vector();
    private volatile int state = UNREALIZED;
    private String contentType;
    private byte[] data;
    private long duration = TIME_UNKNOWN;
    private int loopCount = 1;
    private Clip clip;
    /** Counts the starts, so that a playback that was stopped does not end a later one. */
    private int playback;
    private final Volume volume = new Volume();

    /** Called by Manager.createPlayer: reads the whole media data. */
    boolean open(InputStream stream, String type) {
        contentType = type;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = stream.read(buffer)) != -1;) {
                bytes.write(buffer, 0, count);
            }
            data = bytes.toByteArray();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized void realize() throws MediaException {
        checkNotClosed();
        if (state != UNREALIZED) {
            return;
        }
        try {
            AudioInputStream audio = audio();
            duration = (long) (audio.getFrameLength() * 1000000L / audio.getFormat().getFrameRate());
        } catch (Exception e) {
            throw new MediaException(e.toString());
        }
        state = REALIZED;
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state != REALIZED) {
            return;
        }
        try {
            clip = AudioSystem.getClip();
            clip.open(audio());
            volume.apply();
        } catch (Exception noAudioLine) {
            clip = null;
        }
        state = PREFETCHED;
    }

    public void start() throws MediaException {
        final int current;
        synchronized (this) {
            prefetch();
            if (state == STARTED) {
                return;
            }
            state = STARTED;
            current = ++playback;
        }
        send(PlayerListener.STARTED, new Long(0));
        new Thread() {
            public void run() {
                play(current);
            }
        }.start();
    }

    /** Plays the clip loopCount times (for ever at -1), then ends the media unless stopped. */
    private void play(int current) {
        for (int loop = 0; loopCount < 0 || loop < loopCount; loop++) {
            synchronized (this) {
                if (current != playback || state != STARTED) {
                    return;
                }
                if (clip != null) {
                    clip.setFramePosition(0);
                    clip.start();
                }
            }
            try {
                Thread.sleep(duration / 1000);
            } catch (InterruptedException e) {
                return;
            }
        }
        synchronized (this) {
            if (current != playback || state != STARTED) {
                return;
            }
            state = PREFETCHED;
        }
        send(PlayerListener.END_OF_MEDIA, new Long(duration));
    }

    public void stop() throws MediaException {
        checkNotClosed();
        synchronized (this) {
            if (state != STARTED) {
                return;
            }
            halt();
        }
        send(PlayerListener.STOPPED, new Long(0));
    }

    /** STARTED to PREFETCHED without an event. */
    private void halt() {
        state = PREFETCHED;
        ++playback;
        if (clip != null) {
            clip.stop();
        }
    }

    public void deallocate() {
        checkNotClosed();
        boolean stopped;
        synchronized (this) {
            stopped = state == STARTED;
            if (stopped) {
                halt();
            }
            if (state == PREFETCHED) {
                if (clip != null) {
                    clip.close();
                    clip = null;
                }
                state = REALIZED;
            }
        }
        if (stopped) {
            send(PlayerListener.STOPPED, new Long(0));
        }
    }

    public void close() {
        if (state == CLOSED) {
            return;
        }
        deallocate();
        state = CLOSED;
        data = null;
        send(PlayerListener.CLOSED, null);
    }

    private AudioInputStream audio() throws Exception {
        return AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
    }

    private void checkNotClosed() {
        if (state == CLOSED) {
            throw new IllegalStateException("closed");
        }
    }

    private void send(String event, Object eventData) {
        Object[] all = listeners.toArray();
        for (int i = 0; i < all.length; i++) {
            ((PlayerListener) all[i]).playerUpdate(this, event, eventData);
        }
    }

    public int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return contentType;
    }

    public synchronized long getMediaTime() {
        return clip != null ? clip.getMicrosecondPosition() : TIME_UNKNOWN;
    }

    public synchronized long setMediaTime(long now) throws MediaException {
        checkNotClosed();
        if (clip == null) {
            return 0;
        }
        clip.setMicrosecondPosition(now);
        return clip.getMicrosecondPosition();
    }

    public void setLoopCount(int count) {
        loopCount = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        listeners.addElement(listener);
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] {volume};
    }

    /** The VolumeControl, by its short or full name; any other type answers null. */
    public Control getControl(String type) {
        if (type.equals("VolumeControl") || type.equals("javax.microedition.media.control.VolumeControl")) {
            return volume;
        }
        return null;
    }

    /** Level 0..100 and mute, kept here and set on the clip's gain whenever there is a clip. */
    private class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        public int setLevel(int newLevel) {
            synchronized (SampledAudioPlayer.this) {
                level = Math.max(0, Math.min(100, newLevel));
                apply();
                return level;
            }
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
            synchronized (SampledAudioPlayer.this) {
                muted = mute;
                apply();
            }
        }

        public boolean isMuted() {
            return muted;
        }

        /** MASTER_GAIN takes decibels, VOLUME a linear value; silence is the control's minimum. */
        void apply() {
            if (clip == null) {
                return;
            }
            int heard = muted ? 0 : level;
            if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                float decibels = heard == 0 ? gain.getMinimum() : (float) (20 * Math.log10(heard / 100.0));
                gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), decibels)));
            } else if (clip.isControlSupported(FloatControl.Type.VOLUME)) {
                FloatControl linear = (FloatControl) clip.getControl(FloatControl.Type.VOLUME);
                linear.setValue(linear.getMinimum() + (linear.getMaximum() - linear.getMinimum()) * heard / 100);
            }
        }
    }
}
