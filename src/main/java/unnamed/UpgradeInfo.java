/*
 * Holds the cost and timing of one upgrade step for a home building and formats it as text. type 1
 * gives the storage wording and any other type the hot-spring wording. remainingSeconds above zero
 * selects the in-progress text with the time left. Otherwise the cost summary is shown, ending in
 * a confirmation question.
 */
package unnamed;

public final class UpgradeInfo {
	public byte id;
	public byte level;
	public int upgradeMinutes;
	public int reqItemId;
	public int reqItemCount;
	public int reqGold;
	public int reqSilver;
	public int reqCopper;
	public int remainingSeconds;
	public String reqItemName;
	public int type;

	public final String getDescription() {
		StringBuffer sb = new StringBuffer();
		// The header shows level - 1 as the current level, so level is the step's target. For
		// example, level 3 gives a header of 2 and, while upgrading, "2级->3级".
		if(this.type == 1) {
			if(this.remainingSeconds > 0)
				sb.append("家园仓库(").append(this.level - 1).append("级 )\n");
			else
				sb.append("家园仓库(").append(this.level - 1).append("级 )\n");
			sb.append("家园建筑的仓库等级越高，可以存放的物品会越多！\n");
		} else {
			if(this.remainingSeconds > 0)
				sb.append("家园温泉(").append(this.level - 1).append("级 )\n");
			else
				sb.append("家园温泉(").append(this.level - 1).append("级 )\n");
			sb.append("家园建筑的温泉等级越高，领取物品的属性会越高！\n");
		}	
		if(this.remainingSeconds > 0) {
			sb.append(this.level - 1).append("级->").append(this.level).append("级\n");
			if(type == 1)
				sb.append("仓库正在升级中\n");
			else
				sb.append("温泉正在升级中\n");
			sb.append("升级剩余时间(").append(TrainingSlotPanel.formatDuration(this.remainingSeconds, false)).append(")");
		} else {
			sb.append("升级信息(").append(this.level).append("级)");
			sb.append("开发成本:\n");
			sb.append("黄金:").append(this.reqGold).append("\n");
			sb.append("银币:").append(this.reqSilver).append("\n"); 
			sb.append("铜币:").append(this.reqCopper).append("\n"); 
			sb.append(this.reqItemName).append(":").append(this.reqItemCount).append("\n");
			sb.append("升级时间:").append(upgradeMinutes).append("分钟\n");
			sb.append("是否确认要升级?");
		}
		return sb.toString();
	}

	/**
	 * Lists the raw fields. reqMoney1 to reqMoney3 are gold, silver and copper in that order.
	 */
	public final String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("id=").append(id);
		sb.append(" level=").append(level);
		sb.append(" reqTime(min)=").append(upgradeMinutes);
		sb.append(" reqItemID=").append(reqItemId);
		sb.append(" reqItemCount=").append(reqItemCount);
		sb.append(" reqMoney1=").append(reqGold);
		sb.append(" reqMoney2=").append(reqSilver);
		sb.append(" reqMoney3=").append(reqCopper);
		sb.append(" buffInterval=").append(0);
		return sb.toString();
	}
}
