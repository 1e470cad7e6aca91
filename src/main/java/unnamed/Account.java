package unnamed;

/**
 * The player's social summary (Game.currentAccount), read by Game.readHeader in this field order
 * and shown by MarriagePanel.
 */
public final class Account {
   /** Friends online, out of capacity. */
   public int currentCount;
   public int capacity;
   /** Spouse name; "" when unmarried. */
   public String partnerName;
   /** Whether the spouse is online. */
   public boolean online;
   /** Wedding invitations received. */
   public int inviteCount;
   /** Weddings that can be blessed. */
   public int blessingCount;
   public String nationWar;
   public String competitionWar;
   /**
    * An empty noticeText means no war notice: tab 3 of the marriage hub then sends nothing
    * (Clock.onHubAction).
    */
   public String noticeText;
   /** Shown in the last summary row (unread mail), with text 575. */
   public int daysLeft;
}
