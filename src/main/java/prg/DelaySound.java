package prg;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * This class represents a delayed sound. It waits for the delay time assigned
 * to the stimulus, sets up the clip of the corresponding sound file (loop,
 * channel, volume) and then plays it.
 *
 */
public class DelaySound extends Thread {

    /**
     * Opened in the constructor and closed after playback in play().
     */
    private AudioInputStream audioInputStream;
    private Clip clip;
    /** Repeats after the first playback; play() starts the clip with them. */
    private int loops = 0;
    /**
     * Created only after the stream opens; if opening fails it stays null, and the constructor
     * stops there.
     */
    public AudioListener listener;
    /**
     * When true, the START event of this clip records STest.t0 as the reference time.
     */
    private boolean isTrigger = false;

    private enum Speakers {
        LEFT, RIGHT, NORMAL
    };            

    //constructor for one stimulus
    public DelaySound(FileData nodeData, boolean trigger, int priority) {
        super();
        this.setPriority(priority);
        isTrigger = trigger;
        int delay = nodeData.getTime();
        try {
            // sleep before getting the required properties of the stimulus
            // (volume, loop if any, channel if required by the user) and presenting the sound file
            Thread.sleep(delay);
        } catch (InterruptedException e) {
            // Every failure adds 1000 to STest.audioError, so the counter holds the number of
            // failures times 1000.
            STest.audioError.addAndGet(1000);
            // Restores the interrupt flag that the catch cleared.
            Thread.currentThread().interrupt();
        }
        String fileName = nodeData.getPath();

        //get the AudioInputStream
        try {
            audioInputStream = AudioSystem.getAudioInputStream(new File(fileName));
            listener = new AudioListener();
        } catch (UnsupportedAudioFileException | IOException ex) {
            STest.audioError.addAndGet(1000);
            java.util.logging.Logger.getLogger(DelaySound.class.getName()).log(java.util.logging.Level.SEVERE,
                    "DelaySound.Constructor: " + ex.getMessage(), ex);
            return;
        }
        // get a clip object
        try {
            clip = AudioSystem.getClip();
        } catch (LineUnavailableException ex) {
            STest.audioError.addAndGet(1000);
            java.util.logging.Logger.getLogger(DelaySound.class.getName()).log(java.util.logging.Level.SEVERE,
                    "DelaySound.Constructor: " + ex.getMessage(), ex);
            return;
        }
        // The listener must be registered before start(), or the START event for a trigger could
        // be missed.
        clip.addLineListener(listener);

        //Associate the clip with the AudioInputStream, get some other info and set up the clip's properties
        Speakers channel;
        try {
            clip.open(audioInputStream);
            // A loop count of n plays the sound n times in total: loop(n - 1) adds n - 1 repeats.
            // 0 and 1 both mean a single playback.
            int loop = nodeData.getLoop();
            //loop the clip if required
            if (loop > 1) {
                // loop() starts playback by itself, so play() calls it, after volume and pan are
                // set.
                loops = loop - 1;
            }
            //now we operate with volume and channels if necessary
            //get the properties for the specific stimulus                        
            switch (nodeData.getChannel()) {
                case 0:
                    channel = DelaySound.Speakers.NORMAL;
                    break;
                case 1:
                    channel = DelaySound.Speakers.LEFT;
                    break;
                case 2:
                    channel = DelaySound.Speakers.RIGHT;
                    break;
                default:
                    channel = DelaySound.Speakers.NORMAL;
                    break;
            }

            //if the user desires specific stereo balance, use the BALANCE control.
            //if the control is not supported, use the PAN control            
            if (channel != DelaySound.Speakers.NORMAL) {
                //the BALANCE control is supported
                if (clip.isControlSupported(FloatControl.Type.BALANCE)) {
                    FloatControl control = (FloatControl) clip.getControl(FloatControl.Type.BALANCE);
                    //NOTE: if all is OK control should NEVER be null, but nevertheless
                    //we perform this check                    
                    if (control != null) {
                        if (channel == DelaySound.Speakers.RIGHT) {
                            //send sound only to the right speaker
                            control.setValue(1.0f);
                        } else {
                            //send sound only to the left speaker
                            control.setValue(-1.0f);
                        }
                    }
                } //use the PAN control if the BALANCE control is not supported
                else if (clip.isControlSupported(FloatControl.Type.PAN)) {
                    FloatControl control = (FloatControl) clip.getControl(FloatControl.Type.PAN);
                    //NOTE: if all is OK control should NEVER be null, but nevertheless
                    //we perform this check                    
                    if (control != null) {
                        if (channel == DelaySound.Speakers.RIGHT) {
                            //send sound only to the right speaker
                            control.setValue(1.0f);
                        } else {
                            //send sound only to the left speaker
                            control.setValue(-1.0f);
                        }
                    }
                } else {
                    STest.audioError.addAndGet(1000);
                }
            }

            //set the desired volume
            int volume = nodeData.getVolume();
            // Volume outside 1..100, including 0, leaves the clip's default gain unchanged.
            if (volume > 0 && volume <= 100) {
                if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
                    FloatControl volControl = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
                    //NOTE: if all is OK volControl should NEVER be null, but nevertheless
                    //we perform this check
                    if (volControl != null) {
                        volControl.setValue(computeGain(volControl, volume));
                    }
                } else {
                    STest.audioError.addAndGet(1000);
                }
            }

        } catch (LineUnavailableException | IOException | IllegalArgumentException ex) {
            STest.audioError.addAndGet(1000);
            java.util.logging.Logger.getLogger(DelaySound.class.getName()).log(java.util.logging.Level.SEVERE,
                    "DelaySound.Constructor: " + ex.getMessage(), ex);
        }
    }

    //playback the clip
    protected void play() throws LineUnavailableException, IOException, InterruptedException {
        // A clip that did not open would send no STOP; its failure is already counted.
        if (clip == null || !clip.isOpen()) {
            return;
        }
        try {
            if (loops > 0) {
                clip.loop(loops);
            } else {
                clip.start();
            }
            //waiting until the sound is stopped
            listener.waitUntilDone();
        } finally {
            clip.close();
        }
        audioInputStream.close();
    }

    @Override
    public void run() {
        try {
            this.play();
        } catch (LineUnavailableException | IOException | InterruptedException e) {
            STest.audioError.addAndGet(1000);
            System.out.println("DelaySound.run() e.getMessage()= " + e.getMessage());
            Thread.currentThread().interrupt();
        }
    }

    // records the start time of a trigger sound and signals the end of the playback
    class AudioListener implements LineListener {

        /**
         * Guarded by this object's monitor; set by the audio event thread and read by the playing
         * thread.
         */
        public boolean done = false;

        public AudioListener() {

        }

        @Override
        public synchronized void update(LineEvent event) {
            LineEvent.Type eventType = event.getType();
            // The start time is taken from the line's START event, not from when start() was
            // called.
            if (isTrigger && eventType == LineEvent.Type.START) {
                STest.t0 = System.currentTimeMillis();
            } else if (eventType == LineEvent.Type.STOP || eventType == LineEvent.Type.CLOSE) {
                done = true;
                //wake up the thread waiting in waitUntilDone()
                notifyAll();
            }
        }

        public synchronized void waitUntilDone() throws InterruptedException {
            // Loops on the flag to cover spurious wakeups, and returns at once if STOP arrived
            // before the wait began.
            while (!done) {
                wait();
            }
        }
    };

    // Calculate gain from volume
    public static float computeGain(FloatControl fc, int volume) {
        float min = Math.max(fc.getMinimum(), -43.0f);
        float max = Math.min(fc.getMaximum(), 0.0f);
        return min + (max - min) * volume / 100.0f;
    }

}
