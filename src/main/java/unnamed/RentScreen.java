/*
 * Shows a full-screen panel where the player picks a hero to rent out, one active skill and one
 * automatic skill, a self introduction and a rent, then confirms. Key input goes either to a popup
 * ChoiceList, which takes every key while it is open, or to the BracketBoard menu, whose selected
 * row decides the action. Each change is written into fields, and buildMenu then rebuilds the
 * board. Text entry, server data and confirmation are handed to the listener through
 * notifyListener codes, and the results come back through the public fields and setData. setData
 * writes onto the selected hero, so a role must be chosen before it is called.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import mi.MainMidlet;

/**
 * 出租角色界面：选择角色、技能并设置租金。
 */
public final class RentScreen extends BaseScreen {    
	
	/** 当前选择的出租角色 */
    private Hero selected;
    
    /** 当前选择的主动技能 */
    public AttributeFormatter selectedSlot = null;
    
    /** 当前选择的自动技能 */
    public AttributeFormatter selectedItem = null;
    
    /** 输入框的提示文字 */
    public String hintLabel = "";
    
    /** 输入框的初始值 */
    public String hintValue = "";
    
    /** 当前角色名称 */
    private String roleText = "--";
    
    /** 当前主动技能名称 */
    private String skillText = "--";
    
    /** 当前自动技能名称 */
    private String autoSkillText = "--";
    
    /** 自我介绍 */
    public String selfIntro = "没提供自我介绍";
    
    /** 出租时长（分钟） */
    private int rentMinutes = 180;
    
    /** 交易税率（百分比） */
    private int taxRate = 0;
    
    /** 交易所广告费用 */
    private int adCost = 62000;
    
    /** 各货币单位的最低租金 */
    public int[] minPrices = {0, 0, 0};
    
    /** 各货币单位的租金 */
    public int[] rents = {0, 0, 0};
    
    /** 当前使用的租金货币单位 */
    public int priceIndex = 0;
    
    /** 货币单位名称 */
    private String[] unitNames = new String[] {
    	Strings.get(397),
    	Strings.get(398),
    	Strings.get(399),
    };
    
    /** 红色显示的货币单位名称 */
    private String[] priceUnits = new String[] {
    	TextUtil.colorize(Strings.get(397) + "  ", 0xff0000),
    	TextUtil.colorize(Strings.get(398) + "  ", 0xff0000),
    	TextUtil.colorize(Strings.get(399) + "  ", 0xff0000),
    };
	
	/** 可出租的角色列表 */
    private Vector roles;
	
	/** 可选择的技能列表 */
    private AttributeFormatter[] items;
	
	/** 出租设置面板 */
	public BracketBoard menu;

    /** 弹出的选择列表 */
    private ChoiceList listMenu = null;

    public RentScreen(Vector roles) {
		super((short) 192);
		
		this.roles =roles;
		
		// With no rentable roles the constructor shows a message and returns before sizing or
		// building the menu, so menu stays null and onEvent only handles the back keys.
		if (this.roles == null || this.roles.size() <= 0) {
			MainMidlet.loader.showMessage(Strings.get(327), "您没有可以出租的角色", true);
			return;
		}
    	
		this.width = GameRenderer.screenWidth;
        this.height = GameRenderer.screenHeight;

		
		buildMenu();
	}

    public final void setData(Vector vector) {
        // Expects four elements: the skill array, an int array of at least six settings, the
        // hero's turn count and its side id. With fewer elements nothing changes; with a short
        // settings array only items is replaced.
        if (vector.size() < 4) return;
        this.items = (AttributeFormatter[]) vector.elementAt(0);
        if (((int[]) vector.elementAt(1)).length < 6) return;
        // Settings layout: indices 0 to 2 are the minimum rents per currency unit, 3 is the tax
        // percent, 4 is the rent duration in minutes and 5 is the advertising cost.
        this.minPrices[0] = ((int[]) vector.elementAt(1))[0];
        this.minPrices[1] = ((int[]) vector.elementAt(1))[1];
        this.minPrices[2] = ((int[]) vector.elementAt(1))[2];
        this.taxRate = ((int[]) vector.elementAt(1))[3];
        this.rentMinutes = ((int[]) vector.elementAt(1))[4];
        this.adCost = ((int[]) vector.elementAt(1))[5];

        //使用第一个有最低租金的货币单位
        if (minPrices[0] > 0) {
            priceIndex = 0;
        } else if (minPrices[1] > 0) {
            priceIndex = 1;
        } else {
            priceIndex = 2;

        }
        // Writes onto the hero chosen in the role list, so selected must be non-null here; these
        // two values later decide which skills are locked.
        this.selected.turnCount = (Integer)vector.elementAt(2);
        this.selected.sideId = (byte) ((Integer)vector.elementAt(3)).intValue();

        // Starts the rent at the minimum for the chosen unit, so with {0, 500, 0} the rent row
        // shows 500.
        rents[priceIndex] = minPrices[priceIndex];


        buildMenu();

    }

    
    /**
     * Rebuilds the whole board from the current fields. The nine rows, in order, are role, active
     * skill, auto skill, self intro, minimum rent with tax, rent, duration, ad cost with the
     * player's bronze, and confirm; onEvent relies on these row indices.
     */
    public final void buildMenu() {
		String changelab = "（更改）";
    	String moneyTail2 = "铜币  ";
    	
    	//更新控制面板
    	String txt1 = "选择角色：" + roleText + "  " + TextUtil.colorize(changelab, 0xff0000);
    	String txt2 = "主动技能：" + skillText + "      " + TextUtil.colorize(changelab, 0xff0000);
    	String txt3 = "自动技能：" + autoSkillText + "      " + TextUtil.colorize(changelab, 0xff0000);
    	String txt4 = "自我介绍：" + selfIntro + "  " + TextUtil.colorize(" " + changelab, 0xff0000);
		String minRent = "最低租金：" + minPrices[priceIndex] + "  " + priceUnits[priceIndex];
		String txt5 = minRent + " 交易税收 " + taxRate + "%";
        String txt6 = "租金：" + rents[priceIndex] + "  " + priceUnits[priceIndex] + TextUtil.colorize("  " + changelab, 0xff0000);
		String txt7 = "出租时长：" + rentMinutes + "  " + TextUtil.colorize("分钟  ", 0xff0000);
		String txt8 = "交易所广告费用：" + adCost + "  " + TextUtil.colorize(moneyTail2, 0xff0000) + "    " + "现拥有" + Game.localPlayer.bronzeCount + TextUtil.colorize(moneyTail2, 0xff0000);
        String txt9 = TextUtil.colorize(Strings.get(694) + "出租", 0xff0000);
		   
    	String[][] contents = new String[][]{ 
            { txt1}, { txt2 }, { txt3},{ txt4 },{ txt5 }, { txt6 }, { txt7 }, { txt8}, { txt9 }
    	};
       
		// The height is one font line short of the screen so the blinking hint drawn by paint at
		// the bottom is not covered.
		this.menu = BracketBoard.createWithTitle(0, 0, GameRenderer.screenWidth, GameRenderer.screenHeight - Strings.fontHeight, "出租" + Strings.get(913), null, contents);
    	this.menu.lockLayout(true);
    }


    public final void refresh() {}
    
    
    public final void paint(Graphics g, int xOffset, int yOffset) {
        GameRenderer.drawFramedPanel(g, this.x, this.y, this.width, this.height, 0xfef8b6);
    	if(this.menu != null) this.menu.paint(g, xOffset, yOffset);
        // The popup list is painted after the board so it overlays it.
        if (listMenu != null) this.listMenu.paint(g, xOffset, yOffset);
    	
    	// The hint is drawn only on one phase of the global bob counter, which makes it blink.
    	if(GameRenderer.bobPhase == 1) {
    		g.setColor(0xff0000);
    		g.drawString("按确定出租该角色", GameRenderer.centerX, GameRenderer.screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
    	}
	}


    public final String getLabel() {
		return null;
	}
    
    
    

    /**
     * selectType 0 lists roles, 1 lists active skills (kind 3) and 2 lists automatic skills (kind
     * 2). Item data holds the index into roles or items, so filtered entries still map back to
     * their source. The leading cancel entry carries -1, which is never used as an index because
     * onEvent closes the list on that label first.
     */
    private ChoiceList buildSelectList(int selectType) {
        Vector names = new Vector();
        Vector dats = new Vector();
        names.addElement(Strings.get(43));
        dats.addElement(new Integer(-1));
        if (selectType == 0) {
            //角色
            if (roles == null || roles.size() <= 0) {
                MainMidlet.loader.showMessage(Strings.get(327), "您没有可以出租的角色", true);
                return null;
            }
            Unit p;
            for (int i = 0; i < roles.size(); i++) {
                p = (Hero) roles.elementAt(i);
                if (p != null) {

                    names.addElement(p.title + "  " + Strings.get(Strings.variantNameIds[p.variant])
                            + "  " + p.level + Strings.get(242));
                    dats.addElement(new Integer(i));
                }
            }
        } else {
            //技能
            if (selected == null) {
                MainMidlet.loader.showMessage(Strings.get(327), "请先选择要出租的角色", true);
                return null;
            }
            AttributeFormatter slot;
            for (int i = 0; i < items.length; i++) {
                slot = items[i];
                if (slot == null) continue;
                if (selectType == 1 && slot.kind != 3) continue;
                if (selectType == 2 && slot.kind != 2) continue;

                if (slot == null) continue;
                String slotLabel = slot.name + " " + slot.level + Strings.get(242);
                // A skill is tested against the hero's turn count only when its side id is
                // positive; otherwise it is tested against zero.
                int slotTurnCount = 0;
                if (selected.sideId > 0) {
                    slotTurnCount = selected.turnCount;
                }
                // Locked skills stay in the list but are greyed (0x999999) with a suffix: one text
                // when the hero has no side yet its turn count would allow the skill, and another
                // text otherwise. onEvent refuses to select them.
                if (!slot.isAllowedFor(slotTurnCount)) {
                    String lockedness = null;
                    if (selected.sideId <= 0
                            && slot.isAllowedFor(selected.turnCount)) {
                        lockedness = "(" + Strings.get(222) + Strings.get(447) + ")";
                    } else {
                        lockedness = "(" + Strings.get(332) + ")";
                    }


                    slotLabel = slotLabel + lockedness;
                    //灰色
                    slotLabel = TextUtil.colorize(slotLabel, 10066329);
                }
                names.addElement(slotLabel);
                dats.addElement(new Integer(i));

            }

        }

        String[] resultNames = new String[names.size()];
        Integer[] resultDats = new Integer[dats.size()];
        dats.copyInto(resultDats);
        names.copyInto(resultNames);

        // Storing the list in listMenu is what opens it; onEvent and paint check this field.
        this.listMenu = new ChoiceList(resultNames);
        this.listMenu.setColorScheme();
        this.listMenu.setItemData(resultDats);

        return this.listMenu;


    }
    
    
    /** 得到已选择的角色 */
    public final Hero getRole() {
    	return this.selected;
    }
    

    /**
     * While the list is open it consumes every key: 65537 closes it, 65536 and 53 confirm, and
     * anything else moves inside the list. Otherwise the key acts on the current menu row and is
     * then passed to the board.
     */
    public final void onEvent(int keyCode, int repeatCount) {
        if (listMenu != null) {
            if(keyCode == 65537) {
		    	this.listMenu = null;
		    	return;
		    }
            if (keyCode != 65536 && keyCode != 53) {
                this.listMenu.onEvent(keyCode, repeatCount);
                return;
            }
		    if(keyCode == 65536 || keyCode == 53) {
		    	String selItem = this.listMenu.getLabel();
		    	if (selItem != null) {
                    // Picking the cancel entry, recognised by its label, closes the list without
                    // changing anything.
                    if (Strings.get(43).equals(selItem) || Strings.get(55).equals(selItem)) {
                        //取消
                        this.listMenu = null;
                        return;
                    }

                    Integer dat = (Integer) this.listMenu.getSelectedItemData();
                    if (dat == null) return;
                    int selectedIndex = dat.intValue();


                    // The board row that opened the list tells what the chosen index refers to:
                    // row 0 means roles, rows 1 and 2 mean skills.
                    if (menu.selectedIndex == 0) {
                        //角色

                        this.selected = (Hero) roles.elementAt(selectedIndex);
                        if (this.selected == null) return;
                        this.roleText = this.selected.title + "  " + Strings.get(Strings.variantNameIds[((Unit) this.selected).variant]) + "  " + ((Unit) this.selected).level + Strings.get(242);

                        //更换角色后清空已显示的主动、自动技能
                        this.skillText = "--";
                        // Only the displayed skill names are reset here; selectedSlot and
                        // selectedItem keep their values. The rent for the current unit then drops
                        // to 0 before the listener is told with code 28.
                        this.autoSkillText = "--";
                        //更换角色后，要默认取消已设定的租金
                        this.rents[priceIndex] = 0;
                        notifyListener(28);
                    } else {
                        //技能
                        AttributeFormatter slot = items[selectedIndex];
                        if (slot == null) return;

                        int slotTurnCount = 0;
                        if (selected.sideId > 0) {
                            slotTurnCount = selected.turnCount;
                        }
                        // Uses the same turn-count rule as buildSelectList. A locked skill returns
                        // without closing the list, so the player can pick again.
                        if (!slot.isAllowedFor(slotTurnCount)) {
                            //这个技能无法选择
                            return;
                        }
                        if (menu.selectedIndex == 1) {
                            //主动技能
                            this.skillText = slot.name + " " + slot.level + Strings.get(242);
                            this.selectedSlot = slot;
                        } else if (menu.selectedIndex == 2) {
                            //自动技能
                            this.autoSkillText = slot.name + " " + slot.level + Strings.get(242);
                            this.selectedItem = slot;
                        }
                    }

                    // The board is rebuilt before the list closes so it shows the new choice.
                    buildMenu();
                    this.listMenu = null;
                    return;
                }


            }
            // A confirm that finds no label also lands here, leaving the list open.
            return;
        }
        
    	if(this.menu != null ) {
			switch(keyCode) {
				case 53:
					int menuIndex = this.menu.selectedIndex;
					// Rows 4, 6 and 7 are display only and ignore the select key.
					if(menuIndex == 0 || menuIndex == 1 || menuIndex == 2) {
                        buildSelectList(menuIndex);
					}
					else if (menuIndex == 3) {
                        //自我介绍
                        hintLabel = "自我介绍：";
                        hintValue = this.selfIntro + "";
                        notifyListener(3);
                    }
                    else if(menuIndex == 5) {
				        hintLabel = "租金(最低租金" + minPrices[priceIndex] + unitNames[priceIndex] + ")";
                        hintValue = rents[priceIndex] + "";
                        notifyListener(5);
                    }
                    else if (menuIndex == 8) {
                        // Both the select key on row 8 and key 65536 require a chosen role; the
                        // early return also skips passing the key to the board.
                        if (selected == null) {
                            MainMidlet.loader.showMessage(Strings.get(327), "请先选择要出租的角色", true);
                            return;
                        }
                        //确认出租
                        notifyListener(8);
                    }
			    	break;
				case 65536:
                    if (selected == null) {
                        MainMidlet.loader.showMessage(Strings.get(327), "请先选择要出租的角色", true);
                        return;
                    }
			    	notifyListener(0);
			    	break;
				default:
					break;
			}
			
			this.menu.onEvent(keyCode, repeatCount);
    	}

		// Runs even when menu is null. Keys 53 and 65536 stop here, while 65537 and 65540 report
		// code 1 to the listener.
		switch (keyCode) {
			case 53:
			case 65536: return;
			case 65537:
			case 65540: notifyListener(1); break;
			default: break;
    	}
    }
    
    /**
     * release only advances the shared blink timer.
     */
    public final void release() { GameRenderer.tickBlink(); }


	/**
	 * 提供弹框内容
	 * @return 出租确认信息
	 */
	public final String getInfoText() {
		// Reads selected.title, so a role must be chosen; onEvent only reports code 8 after
		// checking that. The rent-duration line and the advertising-duration line both print
		// rentMinutes.
		StringBuffer iBuffer = new StringBuffer();

		
		iBuffer.append("出租信息");
		iBuffer.append("\n");
		iBuffer.append("出租佣兵：" + selected.title);
		iBuffer.append("\n");
		iBuffer.append("租金：" + rents[priceIndex] + "  " + priceUnits[priceIndex]);

		iBuffer.append("\n");
		iBuffer.append("出租时长：" + rentMinutes + " 分钟");

		iBuffer.append("\n");
		iBuffer.append("广告时长：" + rentMinutes + "分钟");

		iBuffer.append("\n");
		iBuffer.append("成功交易后，系统将扣除 " + taxRate + "%" + "作为税收。");
		iBuffer.append("\n");
		iBuffer.append("若该佣兵未被租用，你可以随时取消出租，但不返还广告费用；");
		iBuffer.append("\n");
		iBuffer.append("若已被租用，则在出租时间内无法使用该角色。");

		iBuffer.append(Strings.get(389) + "出租" + "?");

		return iBuffer.toString();
	}




}
