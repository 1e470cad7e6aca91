package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Mail: on the bare map 1-*-0 asks for the system mail (r=20 type 0) and its reply opens MailView
 * with the stand-in's welcome; fire, fire reads it (the view's own detail box), and the detail
 * menu's last entry opens it in MailAction. 1-*-2 opens the mail folders (MailFolderView): row 1
 * composes (MailComposeScreen; recipient and text typed in native entries), '#' sends (r=21), and
 * the mail is in the recipient's players' mail (row 7, r=20 type 7) at the next login. The mail's
 * menu in MailAction answers it: the compose screen opens with the sender as the recipient.
 */
public class MailJobTest {
   @BeforeClass
   public static void start() throws Exception {
      Emulator.start();
      Emulator.server.addAccount("mona", "pwd");
      Emulator.server.addAccount("ned", "pwd");
      // ned's character comes with his first entry into the world.
      Emulator.logout();
      Emulator.login("ned", "pwd");
      Emulator.logout();
   }

   @AfterClass
   public static void stop() throws Exception {
      Emulator.logout();
   }

   @Test
   public void theSystemMailIsReadAndAMailSentArrivesInTheRecipientsList() throws Exception {
      Emulator.logout();
      Emulator.login("mona", "pwd");
      // '1', '*', '0'.
      Emulator.keys(49, 42, 48);
      Object list = Emulator.waitFor("MailView");
      Object welcome = Emulator.call("MailView", list, "getSelectedMail", new Object[0]);
      // The sender's name is held in the mail's fileName.
      assertEquals("GM", Emulator.get("DownloadTask", welcome, "fileName"));
      Emulator.key(-5);
      Emulator.key(-5);
      assertNotNull("the mail's detail box", Emulator.field("MailView", list, "detailBox"));
      // Fire opens the detail menu, and two steps down reach its last entry.
      Emulator.key(-5);
      Emulator.key(-2);
      Emulator.key(-2);
      Emulator.key(-5);
      Object mail = Emulator.get("MailAction", Emulator.waitFor("MailAction"), "mail");
      assertEquals("Welcome, mona! Mail finds you here.", Emulator.get("MailInfo", mail, "link"));
      // Three backs close MailAction, the detail box and MailView, in that order.
      Emulator.key(-7);
      Emulator.key(-7);
      Emulator.key(-7);
      assertNull("back to the map", Emulator.top());

      compose("ned", "Hello ned");
      // Polls for up to 50 × 100 ms = 5 s for the server to log the mail.
      for(int i = 0; i < 50 && !Emulator.server.mailLog.contains("mona -> ned: Hello ned"); ++i) {
         Thread.sleep(100L);
      }
      assertTrue(Emulator.server.mailLog.contains("mona -> ned: Hello ned"));
      Emulator.waitFor("TextBox");
      Emulator.key(-5);
      assertTrue("the sent mail's screen is closed", Emulator.top().getClass().getName().endsWith("MailFolderView"));
      Emulator.key(-7);

      Emulator.logout();
      Emulator.login("ned", "pwd");
      Emulator.keys(49, 42, 50);
      Emulator.waitFor("MailFolderView");
      // Five steps down reach row 7, the players' mail (r=20 type 7).
      for(int i = 0; i < 5; ++i) {
         Emulator.key(-2);
      }
      Emulator.key(-5);
      list = Emulator.waitFor("MailView");
      Object arrived = Emulator.call("MailView", list, "getSelectedMail", new Object[0]);
      assertEquals("mona", Emulator.get("DownloadTask", arrived, "fileName"));
      assertEquals("Hello ned", Emulator.get("DownloadTask", arrived, "summary"));
      Emulator.key(-7);
      Emulator.key(-7);
      assertNull(Emulator.top());
   }

   @Test
   public void aReplyOpensWithTheSenderAsRecipientAndArrives() throws Exception {
      Emulator.logout();
      Emulator.login("mona", "pwd");
      // The mail is posted on the server directly; the client sees it only through the list
      // request.
      assertTrue(Emulator.server.post("ned", "mona", "Lunch?"));
      Emulator.keys(49, 42, 50);
      Emulator.waitFor("MailFolderView");
      for(int i = 0; i < 5; ++i) {
         Emulator.key(-2);
      }
      Emulator.key(-5);
      Emulator.waitFor("MailView");
      // Fire three times, then down, down, fire: the same path to MailAction as the system mail
      // takes.
      Emulator.keys(-5, -5, -5);
      Emulator.keys(-2, -2, -5);
      Emulator.waitFor("MailAction");
      // The mail's menu: its first entry, Strings 101, answers the mail.
      Emulator.key(-5);
      Emulator.key(-5);
      Object reply = Emulator.waitFor("MailComposeScreen");
      // The compose screen's subtitle holds the recipient.
      assertEquals("ned", Emulator.get("MailInfo", Emulator.call("MailComposeScreen", reply, "getData", new Object[0]), "subtitle"));
      // With the recipient filled in, five steps down reach the text entry.
      for(int i = 0; i < 5; ++i) {
         Emulator.key(-2);
      }
      Emulator.key(-5);
      Emulator.enter("At noon");
      Emulator.key(35);
      Emulator.waitFor("TextBox");
      assertTrue(Emulator.server.mailLog.contains("mona -> ned: At noon"));
      Emulator.key(-5);
      // After the confirmation closes, the reply's compose screen is gone and MailAction is back
      // on top.
      Emulator.waitFor("MailAction");
   }

   @Test
   public void aMailToAnUnknownNameIsRefusedAndStaysOpen() throws Exception {
      Emulator.logout();
      Emulator.login("mona", "pwd");
      // Counting before the send shows that the refused mail adds nothing to the log.
      int sent = Emulator.server.mailLog.size();
      compose("nobody", "Anyone there?");
      Emulator.waitFor("TextBox");
      assertEquals(sent, Emulator.server.mailLog.size());
      Emulator.key(-5);
      // The compose screen stays open after the refusal, so what was typed is not lost.
      Emulator.waitFor("MailComposeScreen");
      Emulator.key(-7);
      Emulator.key(-7);
      assertNull(Emulator.top());
   }

   @Test
   public void elevenMailsFillTwoPagesAndTheMenuPagesOnAndBack() throws Exception {
      Emulator.logout();
      // A fresh account makes the eleven notes its only players' mail.
      Emulator.server.addAccount("olga", "pwd");
      Emulator.login("olga", "pwd");
      for(int i = 1; i <= 11; ++i) {
         assertTrue(Emulator.server.post("ned", "olga", "Note " + i));
      }
      Emulator.keys(49, 42, 50);
      Emulator.waitFor("MailFolderView");
      for(int i = 0; i < 5; ++i) {
         Emulator.key(-2);
      }
      Emulator.key(-5);
      Object first = Emulator.waitFor("MailView");
      // Ten rows to a page: eleven mails give 10 rows, then 1.
      assertEquals(10, rows(first));
      // The menu of a full first page: Strings 97 (next page) first, then 124 and 953.
      Emulator.key(-5);
      Emulator.key(-5);
      Object second = waitForOther(first);
      assertEquals(1, rows(second));
      assertEquals(new Integer(1), Emulator.get("Clock", null, "currentPage"));
      // "Note 1", the oldest, lands alone on page 1, so the list runs newest first.
      assertEquals("Note 1", Emulator.get("DownloadTask", Emulator.call("MailView", second, "getSelectedMail", new Object[0]), "summary"));
      // Strings 98 (previous page) heads the menu from page 1 on.
      Emulator.key(-5);
      Emulator.key(-5);
      assertEquals(10, rows(waitForOther(second)));
      assertEquals(new Integer(0), Emulator.get("Clock", null, "currentPage"));
      Emulator.key(-7);
      Emulator.key(-7);
      assertNull(Emulator.top());
   }

   @Test
   public void aLinkAtTheEndOfTheTextIsTheMailsAddress() throws Exception {
      Object mail = Emulator.type("MailInfo").newInstance();
      Emulator.type("MailInfo").getField("link").set(mail, "News at http://example.org/news");
      assertEquals("http://example.org/news", Emulator.call("MailInfo", mail, "extractUrl", new Object[0]));
   }

   @Test
   public void aFolderWithoutMailOpensNoList() throws Exception {
      Emulator.logout();
      Emulator.login("mona", "pwd");
      Emulator.keys(49, 42, 50);
      Object folders = Emulator.waitFor("MailFolderView");
      Emulator.key(-2);
      Emulator.key(-2);
      // Two steps down land on row 4.
      assertEquals(new Integer(4), Emulator.call("MailFolderView", folders, "getSelectedRow", new Object[0]));
      Emulator.key(-5);
      // An empty folder answers with a TextBox instead of a MailView, and closing it returns to
      // the same folder object.
      Emulator.waitFor("TextBox");
      Emulator.key(-5);
      assertTrue(Emulator.top() == folders);
      Emulator.key(-7);
      assertNull(Emulator.top());
   }

   /** 1-*-2, row 1 (compose), the recipient (focus 1) and the text (focus 10) typed, '#' sends. */
   private static void compose(String recipient, String text) throws Exception {
      Emulator.keys(49, 42, 50);
      Emulator.waitFor("MailFolderView");
      Emulator.key(-5);
      Emulator.waitFor("MailComposeScreen");
      // Down once to focus 1, the recipient.
      Emulator.key(-2);
      Emulator.key(-5);
      Emulator.enter(recipient);
      // Four more steps down reach focus 10, the text.
      for(int i = 0; i < 4; ++i) {
         Emulator.key(-2);
      }
      Emulator.key(-5);
      Emulator.enter(text);
      // '#' sends.
      Emulator.key(35);
   }

   /** The rows of a MailView's list (BracketBoard). */
   private static int rows(Object view) throws Exception {
      return ((Integer)Emulator.call("BracketBoard", Emulator.field("MailView", view, "mailList"), "getRowCount", new Object[0])).intValue();
   }

   /** Waits until another MailView than the one given is on top (the next page's). */
   private static Object waitForOther(Object view) throws Exception {
      for(int i = 0; i < 50; ++i) {
         Object top = Emulator.top();
         // The identity check skips the old page, which may still be on top while the next one
         // loads.
         if(top != view && top != null && top.getClass().getName().endsWith("MailView")) {
            return top;
         }
         Thread.sleep(100L);
      }
      throw new AssertionError("no other MailView on top");
   }
}
