package prg;

import java.io.File;

/**
 * User object of every node of the stimulus list: the root, a reaction, a stimulus or a file.
 * Jackson saves it through its getters and the public field isFile; MyModule reads it back.
 */
public class FileData {

    public boolean isFile;
    private String name;
    private String path;
    /** 1 = image, 2 = audio, 0 = any other file or a node that is not a file. */
    private int type;
    /** Display time (ms) of an image, start time (ms) within the stimulus of a sound. */
    private int time;
    private boolean trigger = false;
    /** 0 = centred at natural size, 1 = full screen, 2 = into rect. */
    private int draw = 0;
    private int[] rect = new int[4];
    /** 0 = both speakers, 1 = left, 2 = right. */
    private int channel = 0;
    /** Times the sound is played. */
    private int loop = 1;
    /** 0 keeps the clip's gain, 1..100 sets it. */
    private int volume = 0;
    private int reaction = 0;
    private int category = Options.category;
    private int delay = Options.delay;
    private int repeat = Options.repeat;

    public FileData(boolean isFile, String path) {
        this.isFile = isFile;
        this.path = path;
        if (isFile) {
            name = new File(path).getName();
            type = Common.isAudio(path) ? 2 : (Common.isStimulus(path) ? 1 : 0);
            time = (type == 1) ? 1000 : 0;
        } else {
            name = path;
        }
    }

    @Override
    public String toString() {
        return name;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getPath() { return path; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public int getTime() { return time; }
    public void setTime(int time) { this.time = time; }
    public boolean getTrigger() { return trigger; }
    public void setTrigger(boolean trigger) { this.trigger = trigger; }
    public int getDraw() { return draw; }
    public void setDraw(int draw) { this.draw = draw; }
    public int[] getRect() { return rect; }
    public void setRect(int x, int y, int width, int height) { rect = new int[]{x, y, width, height}; }
    public int getChannel() { return channel; }
    public void setChannel(int channel) { this.channel = channel; }
    public int getLoop() { return loop; }
    public void setLoop(int loop) { this.loop = loop; }
    public int getVolume() { return volume; }
    public void setVolume(int volume) { this.volume = volume; }
    public int getReaction() { return reaction; }
    public void setReaction(int reaction) { this.reaction = reaction; }
    public int getCategory() { return category; }
    public void setCategory(int category) { this.category = category; }
    public int getDelay() { return delay; }
    public void setDelay(int delay) { this.delay = delay; }
    public int getRepeat() { return repeat; }
    public void setRepeat(int repeat) { this.repeat = repeat; }
}
