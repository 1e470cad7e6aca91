package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Global client state together with the request builders and response
 * parsers used to talk to the game server.
 */
public final class GameSession {

  public static int counter;
  public static byte phase = 0;
  public static Player localPlayer = null;
  public static Hashtable actorsById = new Hashtable<>();
  private static int[] blockIds = null;
  private static Hashtable actorsById2 = new Hashtable<>();
  public static int statusCode;
  private static Hashtable cache = new Hashtable<>();
  public static Vector queue = new Vector<>();
  public static int selection;
  public static short zoneId;
  private static long lastTime;
  public static Zone activeZone;
  private static short[] loadedIds = null;
  private static short[] pendingIds = null;
  public static int playerId = 0;
  public static int serverId;
  public static String asNo = "";
  public static String channelCode = "0";
  public static String imei = "";
  public static String hashCode = "";
  public static String loginName = "";
  public static String cachedCredentials = "";
  private static int cacheStamp = 0;
  public static int mapId = -1;
  public static Tribe tribe = new Tribe();
  public static int keyCode = 0;
  public static int posX;
  public static int posY;
  public static int selectedSlot = -1;
  private static boolean changed = false;
  public static int lastMenuIndex = -1;
  public static Account currentAccount;
  private static Random random = new Random();
  public static long timestamp = 0L;
  public static int timeSlot = 0;
  public static int currentFlag;
  public static String[] options = null;

  /**
   * Throws if localPlayer is null. Only state 2 counts as connected.
   */
  public static boolean isConnected(){
     return ((Actor) localPlayer).state == 2;
  }

  /**
   * Returns an empty string when there is no local player.
   */
  public final static String describeStatus() {

    String result="";
    Player me = localPlayer;
    if (me==null) return result;
    String newline = "\n";
    result+=GameUtil.getText(519)+":"+newline;
    result+=GameUtil.getLabel(15)+":"+me.goldCount+newline;
    result+=GameUtil.getLabel(16)+":"+me.silverCount+newline;
    result+=GameUtil.getLabel(17)+":"+me.bronzeCount+newline;
    
    return result;
  }

  
  /**
   * Checks whether a step in the given direction stays inside a map of
   * the given width and height.
   */
  public static boolean canStep(int mw, int mh, int x, int y, byte dir) {

    switch (dir) {
    case 0:
      if (x>=mw-1) return false;
      else return true;
    case 1:
      if (x<=0) return false;
      else return true;
    case 2:
      if (y>=mh-1) return false;
      else return true;
    case 3:
      if (y<=0) return false;
      else return true;
    }
    return true;
  }
  
  /**
   * Like the other builders that read localPlayer.typeId, this throws if localPlayer is null.
   */
  public static String buildPageUrl(byte type, int pageNo, int offset) {
    String url = "r=107"
                 + "&pid=" + localPlayer.typeId
                 +"&type="+type
                 +"&page="+pageNo
                 +"&psize="+ 10;
    return url;
  }

  public static String buildDayUrl(int offset, int day) {
    String url = "r=122&pid=" + localPlayer.typeId
                 +"&type="+10
                 +"&day="+day;
    return url;
  }

  public static String buildPosUrl(byte type, int tid, int pos) {
    String url = "r=105"
                 + "&pid=" + localPlayer.typeId
                 +"&type="+type
                 +"&pos=" +pos
                 +"&tid="+ tid;
    return url;
  }

  public static String buildPasswordUrl(byte type, String pwd) {
    String url = "r=28"
                 + "&pid=" + localPlayer.typeId
                 +"&type="+type;
    // A null password leaves the pwd parameter out entirely.
    if (pwd!=null) {
      url+="&pwd="+pwd;
    }
    return url;
  }

  public static String buildInfoUrl() {
    String url = "r=25" + "&pid=" + localPlayer.typeId;
    return url;
  }
	
  public static String buildQuitUrl() {
    String url = "r=26" + "&pid=" + localPlayer.typeId;
    return url;
  }
	
  public static String buildWarUrl(byte type, int mapId, String dateTime) {
    String url = "r=27&pid=" + localPlayer.typeId
                 +"&type="+type;
    // The map and date are sent only for type 1.
    if (type==1) {
      url+="&wmap="+mapId;
      url+="&warDate="+dateTime;
    }
    return url;
  }

  public static String buildListUrl(byte type, int pageNo, int psize, byte tType, byte value) {
    String url = "r=23" + "&pid="
                 + localPlayer.typeId
                 +"&page="+pageNo+"&psize="+ 10+"&type="+type+"&stype="+tType+"&value="+value;
    return url;
  }

  public static String buildBookUrl(byte type, int targetTypeId) {
    String url = "r=24" + "&pid="
                 + localPlayer.typeId
                 +"&type="+type
                 +"&bookid="+ targetTypeId;
    return url;
  }

  public static String buildWarInfoUrl(int war) {
    String url = "r=89" + "&pid="
                 + localPlayer.typeId
                 +"&war="+war;
    return url;
  }
  
  public static String buildCombatUrl(int df, int offst, int atsize) {
    String url = "r=88" + "&pid="
                 + localPlayer.typeId
                 +"&df="+df
                 +"&m1="+offst
                 +"&m2="+atsize;
    return url;
  }
  
  public static String buildItemUrl(int [] itemIds) {
    String url = "r=81" + "&pid="
                 + localPlayer.typeId
                 +"&item="+GameUtil.encodeInts(itemIds);
    return url;
  }
  
  public static String buildLoginUrl() {
    String url = "r=60"
                 + "&un="+ loginName
                 + "&pwd="+cachedCredentials
                 + "&cp="+channelCode
                 + "&rop="+"10"
                 +"&v="+72280
                 +"&lan="+0
                 +"&scc="+imei
                 +"&hs="+hashCode;
    return url;
  }

  public static String buildRegisterUrl(String userName,
                                        String password,
                                        String mobile) {
    String url = "r=66"
                 + "&un="+ userName
                 + "&pwd="+password
                 + "&cp="+channelCode
                 + "&asno="+ asNo
                 + "&rop="+"10"
                 + "&mob="+ mobile
                 +"&v="+72280
                 +"&lan="+0
                 +"&scc="+imei
                 +"&hs="+hashCode
                 ;
    return url;
  }
  
  /**
   * The serverId parameter is a String and hides the static int serverId.
   */
  public static String buildSessionUrl(String serverId) {
    String url = "r=54"
                 + "&uid="+ GameUtil.uid
                 + "&pwd="+cachedCredentials
                 + "&zone="+ serverId
                 + "&cp="+channelCode
                 + "&rop="+"10"
                 +"&s="+cacheStamp
                 +"&v="+72280
                 +"&lan="+0
                 +"&scc="+imei
                 ;
    return url;
  }
  
  public static String buildKeepAliveUrl() {
    String url = "r=65";
    // With requestFlags() returning 0, this gives 0x202000BE.
    int flag = 0xbe | requestFlags() | 0x200000 | 0x20000000;
    url = url
                 + "&uid="+ GameUtil.uid
                 + "&pid="+playerId
                 + "&pwd="
                 + "&v="+72280
                 + "&hs="+hashCode
                 +"&b="+flag
                 + "&cp="+channelCode
                 + "&lan="+0
                 +"&scc="+imei
                 + "&ke="+keyCode
                 ;
    return url;
  }
  
  
  public static String buildAccountUpdateUrl(byte updateType, int pid,
                                String userName, String certName,
                                String newPassword, String activationCode) {
    // certName is turned into bytes and encoded, so it is not sent as raw text.
    String encodeStr = GameUtil.encodeBytes(GameUtil.toBytes(certName, true));
    // The current loginName and cachedCredentials go along as oun and opwd, next to the new name
    // and password.
    String url = "r=68"
                 +"&op="+updateType
                 +"&pid="+ pid
                 +"&key="+GameUtil.sessionKey
                 +"&v="+72280
                 + "&asno="+asNo
                 + "&un="+ userName
                 + "&oun="+ loginName
                 + "&pwd="+newPassword
                 + "&opwd="+cachedCredentials
                 + "&cn="+encodeStr
                 +"&acode="+activationCode
                 ;
    return url;
  }
  
  /**
   * For example, 9999 is rejected and 10000 is accepted.
   */
  public static boolean isValidId(int pri_id){
    
    return pri_id >= 10000;
  }
  
  public static String buildAidUrl(int aid,byte op) {
    String url = "r=91" + "&pid="
                 +playerId
                 +"&aid="+ aid
                 +"&op="+ op;
    return url;
  }

  /**
   * Reads one leading byte that is skipped, then a signed short code. A negative code carries a
   * UTF error message, which is stored in GameUtil.errorMessage and returned unchanged. Any read
   * failure, such as truncated data, returns -11.
   */
  public static int parseResponse(byte [] respData, Vector response) {

    ByteArrayInputStream bais = new ByteArrayInputStream(respData);
    DataInputStream in = new DataInputStream(bais);
    ItemData2 data = new ItemData2();
    try {
      in.readByte();
        short code=in.readShort();
        if (code<0) {
          /** error messages */
          String message=in.readUTF();
          GameUtil.errorMessage=message;
          
          return code;
        }else {
          switch (code) {
          case 0: {
            // The count is a signed byte, so counts above 127 read as negative and, like zero,
            // give -1. Items are added to response one by one, and no ItemData2 summary follows
            // them.
            int len=in.readByte();
            if (len<=0) return -1;//error
            for(int i=0; i<len; i++) {
              ItemData2 item=new ItemData2();
              item.pid=in.readShort();
              item.name=in.readUTF();
              item.itemEffect=in.readUTF();
              item.job=in.readShort();
              item.level=in.readByte();
              item.chnl_code=in.readByte();
              item.price=in.readByte();
              response.addElement(item);              
            }
            return code;
          } 
          case 1:
            data.pid=in.readShort();
            data.title=in.readUTF();
            break;
          case 2: {
            data.pid=in.readShort();
            data.title=in.readUTF();
            // A negative length byte makes the array allocation throw, which ends in the -11
            // return.
            int len=in.readByte();
            data.itemPIDs=new int[len];
            data.desc=new String[len];
            for(int i=0;i<len;i++) {
              data.itemPIDs[i]=in.readShort();
              data.desc[i]=in.readUTF();
            }
            break;
          }
          case 3:
            data.pid=in.readShort();
            data.title=in.readUTF();
            data.bookDescription = in.readUTF();
            break;
          }
        }
      // Non-negative codes other than 0 to 3 still add an empty ItemData2.
      response.addElement(data);
      return code;
    } catch (Exception e) {
    }
    return -11;
  }
  
  public final static String buildMapUrl(int currentMap) {
    String url = "r=90";
        
    url+= "&pid="+ playerId;
    
    url+= "&map="+currentMap;
    
    url+= "&type=1";
    
    return url;
  }
  
  /**
   * Codes 1 to 10 add a sub-zone list and a short table, plus two byte arrays when the flag byte
   * is 1. So response grows by 2 or 4 elements.
   */
  public final static int parseMapResponse(byte [] respData,
                                           Vector response) {
    ByteArrayInputStream bais = new ByteArrayInputStream(respData);
    DataInputStream in = new DataInputStream(bais);
    
    try {
      in.readByte();
      short code=in.readShort();
      if (code>0&&code<=10) {
        Vector subZones=readInfoList(in);
        short[][] elements=readShortTable(in);
        
        response.addElement(subZones);
        response.addElement(elements);
        // optional sequence list and edge data follow
        boolean hasData=in.readByte()==1;
        if (hasData) {
          // Sizes are signed shorts, so a negative size throws and ends in the -11 return.
          short seqSize = in.readShort();
          byte [] data1=new byte[seqSize];
          if (seqSize>0) {
            in.read(data1);
          }
          
          short edgeSize=in.readShort();
          byte [] data2=new byte[edgeSize];
          if (edgeSize>0) {
            in.read(data2);
          }
          response.addElement(data1);
          response.addElement(data2);
        }
        return code;

      }else if (code<=10) {
        String message=in.readUTF();
        GameUtil.errorMessage=message;
        return code;
      }else {
        // Codes above 10 carry a description for the first Place whose placeType equals the code.
        // Without a match the text is dropped, and the code is still returned.
        String desc=in.readUTF();
        if (Place.places==null) return -1;
        for(int placeType=0;
            placeType<Place.places.size();
            placeType++) {
          Place ov=(Place) Place.places
                                            .elementAt(placeType);
          if (ov!=null&&ov.placeType==code){
            ov.description=desc;
            return code;
          }
        }
          return code;
      }
    } catch (Exception e) {
      return -11;
    }
  }

  /**
   * When every bit of 0x06008600 is set, bit 0x00010000 is added if the state changed or blockIds
   * is not loaded yet. Bit 0x00020000 is added if the state changed or actorsById2 is empty. For
   * example, 0x06008600 with nothing cached becomes 0x06038600.
   */
  public static String buildMapQuery(int andMask, String oldMapId,
                                     boolean newPlace) {
    if ((andMask & 0x06008600)==0x06008600) {
      boolean hpUpdate=false;
      if (changed) hpUpdate=true;
      else if (blockIds==null){
        hpUpdate=true;
      }
      boolean skUpdate=false;
      if (changed
          ||actorsById2==null
          ||actorsById2.size()<=0) skUpdate=true;
      
      if (hpUpdate) andMask|=0x00010000;
      if (skUpdate) andMask|=0x00020000;
    }
    String url = "r=13&pid="
                 +playerId
                 +"&pwd="
                 +"&b="+ andMask
                 +"&map="+ mapId
                 +"&t="+ timeSlot;
    if (newPlace) url+="&rs=1";
    // A blank or whitespace-only oldMapId adds no &d, and in that case &t appears only once.
    if (oldMapId!=null&&!oldMapId.trim().equals("")) {
      url+="&d="+oldMapId;
      url+="&t="+timeSlot;
    }
    int moff=-1;
    // Parameters are appended in bit order from low to high. Each matched value moff is the single
    // bit itself, so the cases compare against one-bit constants.
    for (int bit=0;bit<32;bit++) {
      int mask = 0x01 << bit;
      if ((moff=(andMask&mask))!=0) {
        /** bit match */
        switch (moff) {
        case 0x00040000:
        case 0x00400000:{
          short[] ids=null;
          if (activeZone==null) ids=new short[0];
          else ids=collectLoadableIds();
          url += ("&spx="+GameUtil.encodeShorts(ids));
          if (ids.length<=0) {
            // An empty list clears the bit in currentFlag, not in andMask, so the parameter is
            // still sent this time.
            currentFlag&=~mask;//remove flag
          }
          break;
        }
          case 0x00080000:{
            short[] ids=null;
            if (activeZone==null) ids=new short[0];
            else ids=activeZone.buildPacked();
            url += ("&fra="+GameUtil.encodeShorts(ids));
            if (ids.length<=0) {
              currentFlag&=~mask;//remove flag
            }
            break;
          }
          case 0x00100000:{
            short[] ids=null;
            if (activeZone==null) ids=new short[0];
            else ids=Zone.buildIdList(activeZone.firstId,activeZone.lastId);
            url += ("&i="+GameUtil.encodeShorts(ids));
            if (ids.length<=0) {
              currentFlag&=~mask;//remove flag
            }
            break;
          }
        case 0x20000000:
          url+="&day="+counter;
          break;
        default:
          break;
        }
      }
    }
    return url;
  }
  
  /**
   * The map sent comes from the static mapId. The flag value 16384 is 0x4000.
   */
  public final static String buildNpcUrl(short[] npcIds, int mapId1) {
    String url = "r=13&pid="
                 + playerId
                 + "&pwd="
                 +"&b="+ 16384
                 +"&map="+mapId
                 +"&t="+timeSlot;
    url+="&npc="+GameUtil.encodeShorts(npcIds);
    return url;
  }

  public static String buildListQuery(byte type, byte offset, byte pageNo,
			byte psize, int value) {

  	// Stores the requested type in RankList.rankTier as a side effect of building the request.
  	RankList.rankTier=type;
		String url = "r=40&pid="
	                 + localPlayer.typeId
	                 +"&type="+type
	                 +"&sort="+0
	                 +"&page="+pageNo
				  	 +"&psize="+20
				  	 +"&f="+value;
		return url;
	}

  public static String buildActionUrl(byte type, int actionType2, int actionType3,
                                      int parm2) {

  	String url = "r=118";
  	// If localPlayer is null, the exception is swallowed and the bare "r=118" is returned.
  	try {
			switch (type) {
				case 1:
					url+=(("&pid="+localPlayer.typeId+"&type="+1));
					break;
				case 2:
					url+=(("&pid="+localPlayer.typeId+"&type="+2));
					break;
				case 3:
					url+=(("&pid="+localPlayer.typeId+"&type="+3));
					break;
				case 4:
					url+=(("&pid="+localPlayer.typeId+"&type="+4));
					break;
				case 5:
					url+=(("&pid="+localPlayer.typeId+"&type="+5+"&sid="+actionType3+"&spos="+parm2));
					break;
				case 6:
					url+=(("&pid="+localPlayer.typeId+"&type="+6+"&tpos="+actionType2));
					break;
				case 7:
					url+=(("&pid="+localPlayer.typeId+"&type="+7));
					break;
				case 8:
					url+=(("&pid="+localPlayer.typeId+"&type="+8+"&sort="+actionType2+"&bid="+actionType3));
					break;
				case 9:{
					// With sort 2, tpos is placed before type; otherwise it follows sort.
					if(actionType2==2){
						url+=(("&pid="+localPlayer.typeId+"&tpos="+actionType3+"&type="+9+"&sort="+actionType2));
					}else{
						url+=(("&pid="+localPlayer.typeId+"&type="+9+"&sort="+actionType2+"&tpos="+actionType3));
					}
					break;
				}
				case 10:
					url+=(("&pid="+localPlayer.typeId+"&type="+10+"&sort="+parm2));
					break;

				// Unknown types send only the player id, with no type parameter.
				default:
					url+=(("&pid="+localPlayer.typeId));
					break;
			}
		} catch (Exception e) {
		}
  	
    return url;
  }

  public static String buildRankUrl(byte type, byte pageNo, byte psize) {
    
    String url = "r=19&pid="
                 + localPlayer.typeId
                 +"&type="+type
                 +"&page="+pageNo
                 +"&psize="+20;
    return url;
  }

  
  public static String buildOrderUrl(byte type, byte offset, byte pageNo,  byte psize, int value) {
	   
	  // Stores the requested type in RankList.rankTier, the same way buildListQuery does.
	  RankList.rankTier=type;
	  String url = "r=55&pid="
	                 +localPlayer.typeId
	                 +"&type="+type
	                 +"&sort="+0
	                 +"&page="+pageNo
	                 +"&psize="+20
	                 +"&f="+0;
	  return url;
  }
 
  public static String buildAttachmentUrl(MailInfo ai){
    // A null mail yields a null URL rather than a request.
    if (ai==null) return null;
	String url = "r=21&pid="
  				 + localPlayer.typeId
  				 +"&att="
  				 ;
	// attachment values packed big-endian into 30 bytes
	byte[] packed = new byte[30];
	packed[0] = (byte) (0xff & ai.firstAttachment >> 24);
	packed[1] = (byte) (0xff & ai.firstAttachment >> 16);
	packed[2] = (byte) (0xff & ai.firstAttachment >> 8);
	packed[3] = (byte) (0xff & ai.firstAttachment);
	packed[4] = (byte) (0xff & ai.secondAttachment >> 24);
	packed[5] = (byte) (0xff & ai.secondAttachment >> 16);
	packed[6] = (byte) (0xff & ai.secondAttachment >> 8);
	packed[7] = (byte) (0xff & ai.secondAttachment);
	packed[8] = (byte) (0xff & ai.thirdAttachment >> 24);
	packed[9] = (byte) (0xff & ai.thirdAttachment >> 16);
	packed[10] = (byte) (0xff & ai.thirdAttachment >> 8);
	packed[11] = (byte) (0xff & ai.thirdAttachment);
	packed[12] = (byte) (0xff & ai.fourthAttachment >> 24);
	packed[13] = (byte) (0xff & ai.fourthAttachment >> 16);
	packed[14] = (byte) (0xff & ai.fourthAttachment >> 8);
	packed[15] = (byte) (0xff & ai.fourthAttachment);
	packed[16] = (byte) (0xff & ai.fifthAttachment >> 24);
	packed[17] = (byte) (0xff & ai.fifthAttachment >> 16);
	packed[18] = (byte) (0xff & ai.fifthAttachment >> 8);
	packed[19] = (byte) (0xff & ai.fifthAttachment);
	packed[20] = (byte) (0xff & ai.sixthAttachment >> 24);
	packed[21] = (byte) (0xff & ai.sixthAttachment >> 16);
	packed[22] = (byte) (0xff & ai.sixthAttachment >> 8);
	packed[23] = (byte) (0xff & ai.sixthAttachment);
	packed[24] = (byte) (0xff & ai.attachmentKind);
	packed[25] = (byte) (0xff & ai.attachmentAmount >> 24);
	packed[26] = (byte) (0xff & ai.attachmentAmount >> 16);
	packed[27] = (byte) (0xff & ai.attachmentAmount >> 8);
	packed[28] = (byte) (0xff & ai.attachmentAmount);
	packed[29] = (byte) ai.attachmentFlag;
	url+=GameUtil.encodeBytes(packed);
	// Recipient, title and content are joined by newlines before encoding.
	String email=ai.recipient
                   +"\n"+ai.title
                   +"\n"+ai.content;
    url+=("&msg="+GameUtil.encodeText(email));
     
	return url;
  }

  
  public static String buildPageItemUrl(int pageNo, byte itemType, int lastId) {
	// Remembers the requested item type in lastMenuIndex.
	lastMenuIndex=itemType;
	
	String url = "r=20&pid="
				  + localPlayer.typeId
				 +"&page="+pageNo
				  	 +"&psize="+10
				  	 +"&id="+lastId
				  	 +"&type="+itemType;
		return url;
  }
  
  public static String buildSearchUrl(String category) {
    String url
    = "r=77&pid="+localPlayer.typeId
      +"&sl="+category;
    return url;
  }
  
  public static String buildShopUrl(int shop) {
    String url = "r=80&pid="
                 + localPlayer.typeId
                 +"&shop="+shop
                 +"&type="+1;
    return url;
  }
  
  public static String buildStoreUrl(int store) {
    String url = "r=42&pid="
                 + localPlayer.typeId
                 +"&store="+store;
    return url;
  }
}
