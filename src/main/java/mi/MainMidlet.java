/*
 * Runs a one-off Clock on the first startApp and, on later starts or resumes, shows one shared
 * loader Clock running on its own thread.
 */
package mi;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Clock;

public class MainMidlet extends MIDlet {
		public static Display display=null;
		public static MainMidlet instance=null;
		public static Clock loader = null;
		public static int startCount=0;
		public void startApp() {
			// startCount only moves from 0 to 1, so this branch runs once.
			if(startCount==0){
				Clock start=new Clock(this,0);
				start.run2();
				startCount=startCount+1;
			}else{
				startLoader();
			}
		}
		public void pauseApp() {
		}
		public void destroyApp(boolean unconditional) {
		}
		public void initDisplay(){
			instance=this;
			display=Display.getDisplay(this);
		}
		public void startLoader(){
			// display must already be set by initDisplay, and the null check keeps one loader and
			// one thread however often this is called.
			if(loader==null){
				loader=new Clock(2);
				display.setCurrent(loader);
				(new Thread(loader)).start();
			}
		}

		public void onRestore(){
			initDisplay();
		}
		public void onResume(){
			startLoader();
		}
	}
