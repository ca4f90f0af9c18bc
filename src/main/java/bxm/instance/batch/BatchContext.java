/*
 * Mutable holder of batch binding settings: boolean switches, a commit interval, names of control
 * parameters and of pre- and post-processors, a batch group name, and job and step listener lists.
 * Setters store values as given, without validation. Every field keeps its Java default (false, 0
 * or null) until its setter is called.
 */
package bxm.instance.batch;

import bxm.common.instance.config.BatchContextType;

import java.util.List;

/**
 * batch binding 정보를 정의한다.
 */
public class BatchContext {
	/** instance template를 batch로 설정 여부 */
	private boolean batchExtend;
	/** batch 설계를 위한 TM table 사용 여부 */
	private boolean batchTableExtend;
	/** Repository-Tx 분리 가능 여부 */
	private boolean reposTran;
	
	/**
	 * No range check is applied here; the value is 0 until setCommitInterval is called, so
	 * getCommitInterval returns 0 for a context that was never configured.
	 */
	private int commitInterval;
	
	/**
	 * Like the other name fields, this is null until set and is returned exactly as stored.
	 */
	private String batchControlParamName;
	
	private String daemonControlParamName;
	
	/** batch instance prefix 설정 */
	private String batchPreProcessorName;
	
	/** batch instance prefix 설정 */
	private String batchContextPreProcessorName;
	
	/** batch instance postfix 설정 */
	private String batchPostProcessorName;
	
	/** batch instance postfix 설정 */
	private String batchContextPostProcessprName;
	
	/** batch group binding */
	private String batchGroupName;
	
	/** batch job listeners */
	private List<BatchContextType.JobListener> jobListeners;
	
	/** batch step listeners */
	private List<BatchContextType.StepListener> stepListeners;
	
	public boolean isBatchExtend() {
		return batchExtend;
	}
	public void setBatchExtend(boolean batchExtend) {
		this.batchExtend = batchExtend;
	}
	public boolean isBatchTableExtend() {
		return batchTableExtend;
	}
	public void setBatchTableExtend(boolean batchTableExtend) {
		this.batchTableExtend = batchTableExtend;
	}
	public boolean isReposTran() {
		return reposTran;
	}
	public int getCommitInterval() {
		return commitInterval;
	}
	public void setCommitInterval(int commitInterval) {
		this.commitInterval = commitInterval;
	}	
	public void setReposTran(boolean reposTran) {
		this.reposTran = reposTran;
	}
	

	public String getBatchControlParamName() {
		return batchControlParamName;
	}
	public void setBatchControlParamName(String batchControlParamName) {
		this.batchControlParamName = batchControlParamName;
	}
	public String getDaemonControlParamName() {
		return daemonControlParamName;
	}
	public void setDaemonControlParamName(String daemonControlParamName) {
		this.daemonControlParamName = daemonControlParamName;
	}
	public String getBatchPreProcessorName() {
		return batchPreProcessorName;
	}
	public void setBatchPreProcessorName(String batchPreProcessorName) {
		this.batchPreProcessorName = batchPreProcessorName;
	}
	public String getBatchContextPreProcessorName() {
		return batchContextPreProcessorName;
	}
	public void setBatchContextPreProcessorName(String batchContextPreProcessorName) {
		this.batchContextPreProcessorName = batchContextPreProcessorName;
	}
	public String getBatchPostProcessorName() {
		return batchPostProcessorName;
	}
	public void setBatchPostProcessorName(String batchPostProcessorName) {
		this.batchPostProcessorName = batchPostProcessorName;
	}
	public String getBatchContextPostProcessprName() {
		return batchContextPostProcessprName;
	}
	public void setBatchContextPostProcessprName(String batchContextPostProcessprName) {
		this.batchContextPostProcessprName = batchContextPostProcessprName;
	}
	public String getBatchGroupName() {
		return batchGroupName;
	}
	public void setBatchGroupName(String batchGroupName) {
		this.batchGroupName = batchGroupName;
	}
	/**
	 * Returns the stored list itself, so changes made through the returned list are seen by every
	 * holder of this context; returns null if the list was never set.
	 */
	public List<BatchContextType.JobListener> getJobListeners() {
		return jobListeners;
	}
	/**
	 * Keeps the caller's list reference rather than a copy, so later changes the caller makes to
	 * that list show up here too.
	 */
	public void setJobListeners(List<BatchContextType.JobListener> jobListeners) {
		this.jobListeners = jobListeners;
	}
	/**
	 * Shares the stored reference in the same way as the job listener list, or returns null if it
	 * was never set.
	 */
	public List<BatchContextType.StepListener> getStepListeners() {
		return stepListeners;
	}
	/**
	 * Stores the reference as given; passing null clears the step listeners.
	 */
	public void setStepListeners(List<BatchContextType.StepListener> stepListeners) {
		this.stepListeners = stepListeners;
	}
}
