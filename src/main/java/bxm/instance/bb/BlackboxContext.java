package bxm.instance.bb;

/**
 * Blackbox settings of a framework instance: whether requests are recorded.
 */
public class BlackboxContext {

	private boolean recording;

	public boolean isRecording() {
		return recording;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}

}
