package unnamed;
import java.util.Hashtable;
import java.util.Vector;

import mi.MainMidlet;

public final class Game {

	public static int counter;
	private static Vector entryList = null;


	public static Hero localPlayer = null;
	private static Hashtable cache2 = new Hashtable();

	public static short selectedItem;
	public static TileMap activeZone;
	private static short[] aniIndexB = null;
	public static String infoText = "";
	public static String errorText2 = "";
	public static String serverAddress;
	public static boolean fullscreen = false;
	private static int flowCode = -1;
	private static int lastFlow = -1;
	private static int lastCol = -1;
	private static int currentId = -1;
	private static int lastTab = -1;
	public static boolean dirty3;

	public static Hashtable commandMap;
	public static Hashtable handlerTable = new Hashtable();

	/**
	 * Sets dirty3 from the state stored by setFlow. A flow matching lastFlow counts as ready. For
	 * flow 3 the result depends only on whether the stored ids are in localPlayer.itemBag, so
	 * localPlayer must be set by then.
	 */
	public static void checkFlowReady(int flow) {
		boolean working = false;
		// -1 is the cleared value from clearStatus, and zero is treated the same, so nothing is
		// ever ready until setFlow stores positive values.
		if (lastFlow <= 0 || lastCol <= 0) {
			dirty3 = false;
			return;
		}

		if (lastFlow == flow) {
			if (lastCol != -1) {
				working = true;
			}

		}

		// Sub-type 15 under flow 3 needs both ids to be positive and both items to be in the bag.
		// This replaces any earlier match on lastFlow.
		if (lastCol == 15 && flow == 3 && currentId > 0 && lastTab > 0) {
			working = false;
			boolean foundA = false;
			boolean foundB = false;
			if (localPlayer.itemBag.findItemById(currentId) != null)
				foundA = true;
			if (localPlayer.itemBag.findItemById(lastTab) != null)
				foundB = true;
			if (foundA && foundB)
				working = true;
		} else if (flow == 3) {
			working = false;
			boolean foundA = false;
			boolean foundB = false;
			if (currentId > 0) {
				if (localPlayer.itemBag.findItemById(currentId) != null)
					foundA = true;
			}

			if (lastTab > 0) {
				if (localPlayer.itemBag.findItemById(lastTab) != null)
					foundB = true;
			}
			// A found flag can only be true when its id is positive, so these three branches
			// amount to foundA || foundB.
			if (currentId > 0 && foundA && lastTab > 0 && foundB) {
				working = true;
			} else if (currentId > 0 && foundA) {
				working = true;
			} else if (lastTab > 0 && foundB) {
				working = true;
			}
		}
		// This is written on every call, so a false result cancels readiness from an earlier call.
		dirty3 = working;
	}

	/**
	 * Acts once on a ready flow, then clears dirty3 and lastFlow so it will not run again until
	 * setFlow and checkFlowReady run again.
	 */
	public static void tutorialFlow() {
		if (!dirty3)
			return;
		ItemBag bag = null;
		Equipment item = null;
		// These sub-types skip the dialog and call startGame, unless Strings.isLocked().
		switch (lastCol) {
		case 4:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 16:
			if (Strings.isLocked())
				(new StringBuffer())
						.append(
								"World.doSubFunctionByType() \u4fdd\u62a4\u9501\u5f00\u542f, \u4e0d\u6267\u884c\u6559\u5b66\u6d41\u7a0b ")
						.append(lastCol).toString();
			else
				startGame();
			break;
		case 1:
		case 2:
		case 3:
		case 5:
		case 14:
		case 15:
			// When locked, the step still reaches the reset below, so it is dropped rather than
			// retried.
			if (Strings.isLocked()) {
				(new StringBuffer())
						.append(
								"World.doSubFunctionByType() \u4fdd\u62a4\u9501\u5f00\u542f, \u4e0d\u6267\u884c\u6559\u5b66\u6d41\u7a0b ")
						.append(lastCol).toString();
				break;
			}
			// The dialog is shown only when not locked and Clock.screenState2 is 10, plus any
			// per-sub-type item or stat requirement.
			boolean flag = true;
			int subType = lastCol;
			if (Strings.isLocked())
				flag = false;
			else if (Clock.screenState2 != 10)
				flag = false;
			else
				switch (subType) {
				default:
					break;
				// Sub-type 1 requires stat 79 to be positive.
				case 1:
					int statValue;
					if ((statValue = localPlayer
							.getStat((byte) 79)) <= 0)
						flag = false;
					break;

				case 4:
					bag = getSceneData();
					item = bag
							.findItemByType(19003);
					if (item == null)
						flag = false;
					break;

				case 2:
					bag = getSceneData();
					item = bag
							.findItemByType(47115);
					if (item == null)
						flag = false;
					break;
				}
			if (flag) {
				String buttons[] = { Strings.text(87),
						Strings.text(86) };
				String messageLines[] = null;
				// Integer layout arithmetic. With centerY 100, boxTop is 100 - 150/2 = 25 and
				// buttonTop is 25 + 100 + 5 = 130.
				int boxTop = GameRenderer.centerY - (50 + GameRenderer.centerY)
						/ 2;
				int buttonTop = boxTop + GameRenderer.centerY + 5;
				switch (subType) {
				case 1:
					messageLines = (new String[] { "\u7a7f\u4e0a\u4e00\u4ef6\u88c5\u5907\u9664\u4e86\u9650\u5236/cff0000/i\u7b49\u7ea7/c\u4ee5\u5916\uff0c\u8fd8\u9700\u8981/cff0000/i\u8db3\u591f\u7684\u5c5e\u6027\u70b9/c\u3002\u73b0\u5728\u6211\u6559\u4f60\u600e\u4e48\u5206\u914d\u81ea\u5df1\u7684\u5c5e\u6027\u70b9\u5427\u3002" });
					break;
				case 2:
					messageLines = (new String[] { "\u606d\u559c\u4f60\u589e\u5f3a\u4e86\u81ea\u5df1\u7684\u5c5e\u6027\uff0c\u83b7\u5f97\u6211\u4eec\u8d60\u9001\u7684/cff0000/i1\u7ea7\u65b0\u624b\u5b9d\u7bb1/c\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 3:
					messageLines = (new String[] { "\u90ae\u7bb1\u662f\u4e2a\u5f88\u5f3a\u5927\u7684\u529f\u80fd\u3002\u4ed6\u8ba9\u4f60\u53ef\u968f\u65f6\u968f\u5730\u6536\u53d1\u90ae\u4ef6\u3002\u8981\u5b66\u4e60\u63a5\u6536\u90ae\u4ef6\u7684\u65b9\u6cd5\u5417?" });
					break;
				case 4:
					messageLines = (new String[] { "\u73b0\u5728\u6211\u6559\u4f60\u600e\u4e48\u7a7f\u4e0a\u4e00\u4ef6\u88c5\u5907\u3002" });
					break;
				case 5:
					messageLines = (new String[] { "\u5ba0\u7269\u86cb\u653e\u5728\u80cc\u5305\u91cc\u662f\u4e0d\u4f1a\u5f97\u5230\u5ba0\u7269\u7684\uff0c\u4f60\u5fc5\u987b\u8ba9\u5b83\u4eec\u5b75\u5316\uff0c\u5e76\u88c5\u5907\u5728\u8eab\u4e0a\uff0c\u5ba0\u7269\u624d\u4f1a\u5e2e\u4f60\u6218\u6597\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 6:
					messageLines = (new String[] { "\u8fd9\u4e2a\u4e16\u754c\u4e0a\u5b58\u5728\u6709\u5404\u5f0f\u5404\u6837\u505a\u751f\u610f\u7684\u4eba\uff0c\u6709\u7684\u4e70\u5356\u88c5\u5907\u3001\u9053\u5177\u3002\u6709\u7684\u4e13\u95e8\u7ef4\u4fee\u7834\u635f\u4e86\u7684\u88c5\u5907\u3002\u5356\u7ed9\u5546\u4eba\uff0c\u662f\u4e2a\u5904\u5206\u65e7\u4e86\u6216\u5df2\u7834\u635f\u88c5\u5907\u4e0d\u9519\u7684\u65b9\u6cd5\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 7:
					messageLines = (new String[] { "\u5982\u4f55\u7b80\u5355\u7684\u83b7\u5f97\u6bcf\u573a\u6218\u6597\u7684\u80dc\u5229\uff0c/cff0000/i\u666e\u901a\u653b\u51fb/c\u662f\u6700\u76f4\u63a5\u7684\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 8:
					messageLines = (new String[] { "\u5982\u4f55\u5de7\u5999\u7684\u83b7\u5f97\u6bcf\u573a\u6218\u6597\u7684\u80dc\u5229\uff0c/cff0000/i\u6280\u80fd\u653b\u51fb/c\u662f\u6700\u7075\u6d3b\u7684\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 9:
					messageLines = (new String[] { "\u5982\u4f55\u575a\u5f3a\u7684\u83b7\u5f97\u6bcf\u573a\u6218\u6597\u7684\u80dc\u5229\uff0c/cff0000/i\u4f7f\u7528\u836f\u6c34/c\u662f\u6700\u91cd\u8981\u7684\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 10:
					messageLines = (new String[] { "\u6709\u53d1\u73b0\u5230\u4efb\u52a1\u5bfc\u822a\u7684\u7bad\u5934\u6ca1\u6709\u51fa\u73b0\u5417?\u4e00\u822c\u8d70\u8def\u80fd\u591f\u8fdb\u5165\u7684\u5730\u65b9\uff0c\u4efb\u52a1\u5bfc\u822a\u662f\u53ef\u4ee5\u5f15\u5bfc\u7684\u3002\u5f53\u6ca1\u901a\u5f80\u76ee\u7684\u5730\u7684\u4f20\u9001\u70b9\u65f6\uff0c\u5c31\u5f97\u9760\u522b\u7684\u65b9\u6cd5\u8fdb\u5165\u4e86\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 11:
					messageLines = (new String[] { "\u597d\u4e86\uff0c\u73b0\u5728\u4f7f\u7528\u4f20\u9001\u77f3\uff0c\u56de\u5230\u4efb\u52a1NPC\u8eab\u8fb9\u5427\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 12:
					messageLines = (new String[] { "\u4f60\u5373\u5c06\u8981\u5bf9\u4ed8\u7684\u654c\u4eba\u5e76\u4e0d\u7b80\u5355\uff0c\u6240\u4ee5\u6211\u4f1a\u6559\u4f60/cff0000/i\u65b0\u7684\u6280\u80fd/c\u53bb\u5e94\u4ed8\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 13:
					messageLines = (new String[] { "\u76ee\u7684\u5730\u6bd4\u8f83\u8fdc\uff0c\u53c8\u4e0d\u5e0c\u671b\u9014\u4e2d\u9047\u5230\u602a\u7269\u65f6\uff0c\u6d88\u8017\u4f20\u9001\u77f3/cff0000/i\u76f4\u63a5\u5230\u8fbe/c\u662f\u4f60\u6700\u597d\u7684\u9009\u62e9\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 14:
					messageLines = (new String[] { "\u5728\u8fd9\u4e2a\u4e16\u754c\u5e76\u4e0d\u53ea\u6709\u4f60\u4e00\u4e2a\uff0c\u5982\u679c\u8981\u548c\u522b\u6210\u4e3a\u670b\u53cb\u5148\u8981\u5927\u58f0\u8ddf\u4ed6\u4eec\u6253\u4e2a\u62db\u547c\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 15:
					messageLines = (new String[] { "\u4f60\u53ef\u4ee5\u6839\u636e\u81ea\u5df1\u7684\u9700\u8981\uff0c\u628a\u5404\u79cd\u4e0d\u540c\u6548\u679c\u7684/cff0000/i\u5b9d\u77f3/c\u9576\u5d4c\u5230\u88c5\u5907\u4e0a\u3002\u4e00\u65e6\u9576\u5d4c\u6210\u529f\uff0c\u4f60\u7684\u88c5\u5907\u5c31\u4f1a\u5e26\u6709\u8be5\u6548\u679c\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				case 16:
					messageLines = (new String[] { "\u80cc\u666f\u63d0\u793a\u6559\u7a0b\u3002\u4e0b\u9762\u6211\u5c06\u544a\u8bc9\u4f60\u5982\u4f55\u64cd\u4f5c\u3002" });
					break;
				}
				// The dialog is pushed as a layer onto MainMidlet.loader, which is also its user
				// data.
				ChoiceList dialog = new ChoiceList(
						-1, buttonTop,
						-1, -1, buttons,
						null, -1,
						boxTop, -1,
						GameRenderer.centerY,
						messageLines, null);
				dialog.style = 0xec;
				dialog.setColorScheme();
				dialog.setUserData(MainMidlet.loader);
				MainMidlet.loader.addLayer(dialog);
			}
			break;

		// An unknown sub-type clears all stored state, including flowCode and both slot ids,
		// unlike the normal path.
		default:
			clearStatus();
			return;
		}
		// flowCode, lastCol and both slot ids are kept, so the getters still report them after the
		// step has run.
		dirty3 = false;
		lastFlow = -1;
	}

	/**
	 * Stores the values without checking them. checkFlowReady decides later whether they are
	 * usable.
	 */
	public static void setFlow(int flow, int triggerFlow, int subType, int slotA,
			int slotB) {
		flowCode = flow;
		lastFlow = triggerFlow;
		lastCol = subType;
		currentId = slotA;
		lastTab = slotB;
	}

	/**
	 * Returns every field to the -1 sentinel and drops any pending readiness.
	 */
	public static void clearStatus() {
		dirty3 = false;
		flowCode = -1;
		lastFlow = -1;
		lastCol = -1;
		currentId = -1;
		lastTab = -1;
	}

	public static int getFlowCode() {
		return flowCode;
	}

	public static int getTargetSlotA() {
		return currentId;
	}

	public static int getTargetSlotB() {
		return lastTab;
	}
}
