/*
 * Serializable request object for running an on-demand job, carrying domain, job name, parameters,
 * option set, sync flag, schedule or execution ID, and a result status filled in later. The
 * constructors differ only in which of domainId, sync and scheduleId they accept, and any they
 * omit keep the field defaults: "DEFAULT", false and null. Equality and hashing cover jobName,
 * options, the contents of parameters, resultStatus, sync and scheduleId, but not domainId. Two
 * commands that differ only in domain are therefore equal.
 */
package bxm.container;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * オンデマンドジョブの実行コマンド。
 */
public class OnDemandJobCommand implements Serializable {

    /**
     * Fixed so that serialized commands stay readable while the class's serial form is unchanged;
     * a different value makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 3707675191877229914L;

    /** ドメインID */
    private String domainId = "DEFAULT";

    private String jobName;

    /**
     * Stored as given; the array is not copied, so changes the caller makes later show up in this
     * command and in its equality.
     */
    private String[] parameters;

    /**
     * This empty HashSet is replaced in every constructor by the caller's set, which may be null
     * and is kept by reference.
     */
    private Set<OnDemandCommandOption> options = new HashSet<OnDemandCommandOption>();

    /**
     * Null until setResultStatus is called; equality and hash treat null as a distinct value.
     */
    private OnDemandStatus resultStatus;
    
    /** 実行コマンドが同期ジョブ実行か否かを判別するフラグ */
    private boolean sync = false;
    
    /** オンライン実行の場合、スケジュールID（実行日は含まれない） / バッチ実行の場合、実行ID */
    private String scheduleId = null;

    /**
     * The domain keeps "DEFAULT" and scheduleId stays null.
     */
    public OnDemandJobCommand(String jobName, String[] parameters, Set<OnDemandCommandOption> options) {
    	this.jobName = jobName;
        this.parameters = parameters;
        this.options = options;
        //同期ジョブの引数の無い場合も非同期実行とする。
        this.sync = false;
    }
    
    /**
     * スケジュールIDをセットするためのコンストラクタ
     * 
     * @param	jobName			ジョブ名 
     * @param	parameters		ジョブ引数
     * @param	options			起動時オプション
     * @param	scheduleId		スケジュールID/実行ID(オンライン/バッチ)
     */
    public OnDemandJobCommand(String jobName, String[] parameters, Set<OnDemandCommandOption> options, String scheduleId) {
    	// sync is not assigned here, so it keeps its field default of false.
    	this.jobName = jobName;
        this.parameters = parameters;
        this.options = options;
        this.scheduleId = scheduleId;
    }
    
    
    /**
     * 同期コマンドで実行するときに利用するコンストラクタ
     * @param	jobName		ジョブ名 
     * @param	parameters	引数
     * @param	options		起動時オプション
     * @param	sync		同期ジョブの場合はtrue、非同期ジョブの場合はfalseを設定
     */
    public OnDemandJobCommand(String jobName, String[] parameters, Set<OnDemandCommandOption> options, boolean sync) {
    	// The domain stays "DEFAULT" and scheduleId null.
    	this.jobName = jobName;
        this.parameters = parameters;
        this.options = options;
        this.sync = sync;
    }

    /**
     * 同期コマンドで実行するときに利用するコンストラクタ
     * 
     * @param	jobName			ジョブ名
     * @param	parameters		引数
     * @param	options			起動時オプション
     * @param	sync			同期ジョブの場合はtrue、非同期ジョブの場合はfalseを設定
     * @param	scheduleId		リクエストに含まれる場合のスケジュールID
     * 
     */
    public OnDemandJobCommand(String jobName, String[] parameters, Set<OnDemandCommandOption> options, boolean sync, String scheduleId) {
    	this.jobName = jobName;
        this.parameters = parameters;
        this.options = options;
        this.sync = sync;
        this.scheduleId = scheduleId;
    }
    
    
    /** ドメインIDを指定するコンストラクタ */
    public OnDemandJobCommand(String domainId, String jobName, String[] parameters, Set<OnDemandCommandOption> options) {
        // An explicit domainId replaces "DEFAULT", even when it is null.
        this.domainId = domainId;
        this.jobName = jobName;
        this.parameters = parameters;
        this.options = options;
        //同期ジョブの引数の無い場合も非同期実行とする。
        this.sync = false;
    }
    
    /**
     * スケジュールIDをセットするためのコンストラクタ
     * 
     * @param	domainId		ドメインID 
     * @param	jobName			ジョブ名
     * @param	parameters		ジョブ引数
     * @param	options			起動時オプション	
     * @param	scheduleId		スケジュールID/実行ID(オンライン/バッチ)
     */
    public OnDemandJobCommand(String domainId, String jobName, String[] parameters, Set<OnDemandCommandOption> options, String scheduleId) {
        // sync keeps its default of false.
        this.domainId = domainId;
    	this.jobName = jobName;
        this.parameters = parameters;
        this.options = options;
        this.scheduleId = scheduleId;
    }
    
    /**
     * 同期コマンドで実行するときに利用するコンストラクタ
     * @param	domainId	ドメインID 
     * @param	jobName		ジョブ名 
     * @param	parameters	引数
     * @param	options		起動時オプション
     * @param	sync		同期ジョブの場合はtrue、非同期ジョブの場合はfalseを設定
     */
    public OnDemandJobCommand(String domainId, String jobName, String[] parameters, Set<OnDemandCommandOption> options, boolean sync) {
        this.domainId = domainId;
    	this.jobName = jobName;
        this.parameters = parameters;
        this.options = options;
        this.sync = sync;
    }
    
    /**
     * ドメインID対応コンストラクタ
     * 
     * @param	domainId		ドメインID 
     * @param	jobName			ジョブ名
     * @param	parameters		ジョブ引数
     * @param	options			起動時オプション	
     * @param	sync			同期ジョブの場合はtrue,非同期ジョブの場合はfalseを設定
     * @param	scheduleId		リクエストに含まれる場合のスケジュールID/実行ID
     */
    public OnDemandJobCommand(String domainId, String jobName, String[] parameters, Set<OnDemandCommandOption> options, boolean sync, String scheduleId) {
        this.domainId = domainId;
    	this.jobName = jobName;
        this.parameters = parameters;
        this.options = options;
        this.sync = sync;
        this.scheduleId = scheduleId;
    }
    
    /**
     * Named getDomain although it returns domainId; it pairs with setDomainId.
     */
    public String getDomain() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String[] getParameters() {
        return parameters;
    }

    public void setParameters(String[] parameters) {
        this.parameters = parameters;
    }

    /**
     * Returns the stored set itself; there is no setter, so only the constructors choose which set
     * is held.
     */
    public Set<OnDemandCommandOption> getOptions() {
        return options;
    }


    public OnDemandStatus getResultStatus() {
        return resultStatus;
    }

    public void setResultStatus(OnDemandStatus resultStatus) {
        this.resultStatus = resultStatus;
    }
    
    /**
     * sync依頼の有無を取得する。
     * @return 同期実行の有無を表す真偽値
     */
    public boolean isSync() {
        return sync;
    }
    
    /**
     * sync有無の設定を行う。
     * @param sync 同期実行の有無
     */
    public void setSync(boolean sync) {
        this.sync = sync;
    }
    
	/**
	 * スケジュールIDまたは実行IDを取得する。
	 * オンラインジョブでは、スケジュールIDが、バッチジョブでは実行IDがもどされる。
	 * 
	 * @return the scheduleId
	 */
	public String getScheduleId() {
		return scheduleId;
	}
	
	/**
	 * スケジュールIDまたは実行IDを設定する。
	 * オンラインジョブでは、スケジュールIDが、バッチジョブでは実行IDが設定される。
	 * 
	 * @param scheduleId the scheduleId to set
	 */
	public void setScheduleId(String scheduleId) {
		this.scheduleId = scheduleId;
	}

	@Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the usual 31-multiplier scheme: each field's hash, with 0 for null, is folded in
        // one after another, in the same field order that equals compares.
        result = prime * result + ((jobName == null) ? 0 : jobName.hashCode());
        result = prime * result + ((options == null) ? 0 : options.hashCode());
        // Arrays.hashCode works on element contents, so two commands with equal parameter arrays
        // hash alike even if the arrays are different objects.
        result = prime * result + Arrays.hashCode(parameters);
        result = prime * result + ((resultStatus == null) ? 0 : resultStatus.hashCode());
        // 1231 and 1237 are the hash codes Boolean gives for true and false.
        result = prime * result + (sync ? 1231 : 1237);
        result = prime * result + (scheduleId == null ? 0 : scheduleId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison, so a subclass instance is never equal to an OnDemandJobCommand.
        if (getClass() != obj.getClass()) {
            return false;
        }
        OnDemandJobCommand other = (OnDemandJobCommand) obj;
        if (jobName == null) {
            if (other.jobName != null) {
                return false;
            }
        }
        else if (!jobName.equals(other.jobName)) {
            return false;
        }
        if (options == null) {
            if (other.options != null) {
                return false;
            }
        }
        else if (!options.equals(other.options)) {
            return false;
        }
        // Arrays.equals compares element by element and treats two null arrays as equal.
        if (!Arrays.equals(parameters, other.parameters)) {
            return false;
        }
        if (resultStatus == null) {
            if (other.resultStatus != null) {
                return false;
            }
        }
        else if (!resultStatus.equals(other.resultStatus)) {
            return false;
        }
        if (sync != other.sync) {
            return false;
        }
        if (scheduleId == null) {
            if (other.scheduleId != null) {
                return false;
            }
        }
        else if (!scheduleId.equals(other.scheduleId)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // domainId is not included in this text.
        return "OnDemandJobCommand [jobName=" + jobName + ", parameters=" + Arrays.toString(parameters) + ", options=" + options + ", resultStatus="
                + resultStatus + ", sync=" + sync + "scheduleId=" + scheduleId + "]";
    }

}
