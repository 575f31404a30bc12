/*
 * Runs the viewer window, whose menu bar drives open_media; that method picks a decoder by the
 * file's extension. Still formats are decoded at once into an rgb array and copied pixel by pixel
 * into a BufferedImage shown in a JLabel. Their size and description are kept for the Information
 * box. Animated formats are handed to a Thread along with the path and this View, then started;
 * Stop, Pause and Exit reach it only through the playback flags.
 */
import java.awt.BorderLayout;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class View extends JFrame implements ActionListener{

	final String prog_name="Cybiko Viewer";
	final String prog_desc="File Viewer";
	final String prog_author="by Pat Example";
	final String prog_version="0.5b (25/03/2023)";
	final String prog_url="http://viewer-author.example";

	BufferedImage bimage;
	JLabel display;
	ImageIcon icon;
	/**
	 * Slots 0 to 6 are filled in menu order: Open, Information, Exit, Replay, Pause, Stop, About.
	 * The code below relies on slot 0 being Open and slot 3 being Replay.
	 */
	JMenuItem[] item=new JMenuItem[15];
	/**
	 * These flags are shared with the player threads through the View passed to init, so they are
	 * volatile.
	 */
	volatile boolean stop_playback=false;
	volatile boolean pause_playback=false;
	volatile boolean playing_playback=false;
	/**
	 * For still images open_media fills these and sets frames and fps to 0, so Information leaves
	 * out the frame line.
	 */
	int info_w;
	int info_h;
	int info_d;
	String info_comp="";
	String info_type="";
	int info_frames;
	int info_fps;
	/**
	 * Path of the last file chosen in the dialog; Replay reopens it and does nothing while it is
	 * null.
	 */
	String current_file;

	public View() {
		super("Cybiko Viewer");
		setSize(350, 280);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		setLayout(new BorderLayout());

		JMenuBar menuBar = new JMenuBar();

		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		String[] menuItems1 = {"Open...","Information","Exit"};
		int slot=0;
		for (String name : menuItems1) {
			item[slot] = new JMenuItem(name);
			item[slot].addActionListener(this);
			item[slot].setActionCommand(name);
			fileMenu.add(item[slot]);
			if (name.equals("Open...")) {
				item[slot].setMnemonic(KeyEvent.VK_O);
				item[slot].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, 0));
			}
			if (name.equals("Information")) {
				item[slot].setMnemonic(KeyEvent.VK_I);
				item[slot].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, 0));
			}
			if (name.equals("Exit")) {
				item[slot].setMnemonic(KeyEvent.VK_X);
				item[slot].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
			}
			slot++;
		}

		JMenu controlsMenu = new JMenu("Controls");
		controlsMenu.setMnemonic(KeyEvent.VK_C);
		String[] menuItems2 = {"Replay","Pause","Stop"};
		for (String name : menuItems2) {
			item[slot] = new JMenuItem(name);
			item[slot].addActionListener(this);
			item[slot].setActionCommand(name);
			controlsMenu.add(item[slot]);
			slot++;
		}

		JMenu helpMenu = new JMenu("Help");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		String[] menuItems3 = {"About"};
		for (String name : menuItems3) {
			item[slot] = new JMenuItem(name);
			item[slot].addActionListener(this);
			item[slot].setActionCommand(name);
			if (name.equals("About")) {
				item[slot].setMnemonic(KeyEvent.VK_X);
				item[slot].setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
			}
			helpMenu.add(item[slot]);
			slot++;
		}

		menuBar.add(fileMenu);
		menuBar.add(controlsMenu);
		menuBar.add(helpMenu);

		setJMenuBar(menuBar);

		// starting picture: black and white noise
		BufferedImage pic=new BufferedImage(320,200,BufferedImage.TYPE_INT_RGB);
		Random rn = new Random();
		for(int h=0;h<pic.getHeight();h++){
			for(int w=0;w<pic.getWidth();w++){
				// nextInt(10) above 5 covers 6 to 9, so about 40 percent of the pixels are black
				// and the rest white.
				if(rn.nextInt(10)>5){
					pic.setRGB(w,h,0);
				} else {
					pic.setRGB(w,h,0xFFFFFF);
				}
			}
		}
		icon=new ImageIcon(pic);
		display = new JLabel(icon);
		add(display,BorderLayout.CENTER);

		setVisible(true);
	}


	public void open_media(String path){
		setTitle(path+" - Cybiko Viewer");

		// Never displayed as it stands: show_frame turns true only after a loader has replaced
		// pic.
		BufferedImage pic=new BufferedImage(10,10,BufferedImage.TYPE_INT_RGB);
		boolean show_frame=false;

		// find out what to play..
		String ext=path.substring(path.lastIndexOf(".")+1).toLowerCase();
		System.out.println("Ext:"+ext);

		// Single images. process them here.
		if(ext.equals("pic")){
			Cypic pic1=new Cypic();
			// A failed load leaves the picture, size and info fields as they were; only the title
			// changes.
			if(pic1.load(path)){
				pic=new BufferedImage(pic1.bmhd_w,pic1.bmhd_h,BufferedImage.TYPE_INT_RGB);
				int i=0;
				for(int h=0;h<pic1.bmhd_h;h++){
					for(int w=0;w<pic1.bmhd_w;w++){
						pic.setRGB(w,h,pic1.rgb[i]);
						i++;
					}
				}
				setSize(pic1.bmhd_w+30,pic1.bmhd_h+80);
				show_frame=true;
				// for the information box.
				info_w=pic1.bmhd_w;
				info_h=pic1.bmhd_h;
				info_d=pic1.bmhd_d;
				info_type=pic1.bmhd_type;
				// Cypic and Cvd1 expose their compression text as bmhd_comp, while Iff and Qoi use
				// bmhd_comp_txt.
				info_comp=pic1.bmhd_comp;
				info_frames=0;
				info_fps=0;
			}
		}

		if(ext.equals("cvi")){
			Cvd1 pic1=new Cvd1();
			if(pic1.load(path)){
				pic=new BufferedImage(pic1.bmhd_w,pic1.bmhd_h,BufferedImage.TYPE_INT_RGB);
				int i=0;
				for(int h=0;h<pic1.bmhd_h;h++){
					for(int w=0;w<pic1.bmhd_w;w++){
						pic.setRGB(w,h,pic1.rgb[i]);
						i++;
					}
				}
				setSize(pic1.bmhd_w+30,pic1.bmhd_h+80);
				show_frame=true;
				// for the information box.
				info_w=pic1.bmhd_w;
				info_h=pic1.bmhd_h;
				info_d=pic1.bmhd_d;
				info_type=pic1.bmhd_type;
				info_comp=pic1.bmhd_comp;
				info_frames=0;
				info_fps=0;
			}
		}

		if(ext.equals("iff")){
			Iff pic1=new Iff();
			if(pic1.load(path)){
				pic=new BufferedImage(pic1.bmhd_w,pic1.bmhd_h,BufferedImage.TYPE_INT_RGB);
				int i=0;
				for(int h=0;h<pic1.bmhd_h;h++){
					for(int w=0;w<pic1.bmhd_w;w++){
						pic.setRGB(w,h,pic1.rgb[i]);
						i++;
					}
				}
				setSize(pic1.bmhd_w+30,pic1.bmhd_h+80);
				show_frame=true;
				// for the information box.
				info_w=pic1.bmhd_w;
				info_h=pic1.bmhd_h;
				info_d=pic1.bmhd_d;
				info_type=pic1.bmhd_type;
				info_comp=pic1.bmhd_comp_txt;
				info_frames=0;
				info_fps=0;
			}
		}

		if(ext.equals("qoi")){
			Qoi pic1=new Qoi();
			if(pic1.load(path)){
				pic=new BufferedImage(pic1.bmhd_w,pic1.bmhd_h,BufferedImage.TYPE_INT_RGB);
				int i=0;
				for(int h=0;h<pic1.bmhd_h;h++){
					for(int w=0;w<pic1.bmhd_w;w++){
						pic.setRGB(w,h,pic1.rgb[i]);
						i++;
					}
				}
				setSize(pic1.bmhd_w+30,pic1.bmhd_h+80);
				show_frame=true;
				// for the information box.
				info_w=pic1.bmhd_w;
				info_h=pic1.bmhd_h;
				info_d=pic1.bmhd_d;
				info_type=pic1.bmhd_type;
				info_comp=pic1.bmhd_comp_txt;
				info_frames=0;
				info_fps=0;
			}
		}

		// display the loaded image.
		if(show_frame){
			display.setIcon(new ImageIcon(pic));
			display.repaint();
		}

		// moving pictures.
		boolean playing_something=false;
		Thread player=null;

		if(ext.equals("avi")){
			// Cleared before each player is created, so a Stop from an earlier playback does not
			// end the new one at once.
			stop_playback=false;
			Avi a=new Avi();
			a.init(path,this);
			player=a;
			playing_something=true;
		}

		if(ext.equals("cvc")){
			stop_playback=false;
			Cvc c=new Cvc();
			c.init(path,this);
			player=c;
			playing_something=true;
		}

		if(ext.equals("fli") || ext.equals("flc")){
			stop_playback=false;
			Flick f=new Flick();
			f.init(path,this);
			player=f;
			playing_something=true;
		}

		if(ext.equals("anim")){
			stop_playback=false;
			Anim c=new Anim();
			c.init(path,this);
			player=c;
			playing_something=true;
		}

		// Open and Replay stay disabled during playback; Stop re-enables Open only.
		// They are disabled before the player starts, as one that fails at once enables them.
		if(playing_something){
			item[0].setEnabled(false); //open.. enable when stopped.
			item[3].setEnabled(false); //replay
			pause_playback=false; // a new playback does not start paused
			// The player runs on its own thread, so open_media returns to the event thread
			// straight away.
			player.start();
		}

	}

	@Override
	public void actionPerformed(ActionEvent e){
		switch(e.getActionCommand()){
			case "Open...":
				FileDialog fd=new FileDialog(this,"Open",FileDialog.LOAD);
				// This only sets the dialog's starting file name; which files can be opened is
				// decided by the extension checks in open_media.
				fd.setFile("*.cvi;*.iff;*.cvc;*.flc;*.fli;*.avi;*.pic;*.anim;*qoi");
				fd.setVisible(true);
				if(fd.getFile()!=null){
					String f=fd.getDirectory() + fd.getFile();
					current_file=f;
					open_media(f);
				}
				break;

			case "Information":
				String text=info_w+" x "+info_h+" x "+info_d+"\n";
				text+=info_type+"\n";
				text+=info_comp;
				if(info_frames>0){
					text+="\n"+info_frames+" frames @ "+info_fps+" fps";
				}
				JOptionPane.showMessageDialog(null,text,"File Info",JOptionPane.INFORMATION_MESSAGE);
				break;

			case "About":
				JOptionPane.showMessageDialog(null,prog_name+" "+prog_author+"\n\n"+prog_version+"\n\n"+prog_url,"About",JOptionPane.INFORMATION_MESSAGE);
				break;

			case "Exit":
				// Tells the player to end, then polls every 100 ms until playing_playback is
				// false. The do-while always sleeps once, and an interrupt ends the wait and exits
				// anyway.
				stop_playback=true;
				do{
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
						System.out.println(ex);
						break;
					}
				}while(playing_playback);

				System.exit(0);
				break;

			case "Stop":
				stop_playback=true;
				item[0].setEnabled(true);
				break;

			case "Pause":
				// Toggles only while a player reports playing_playback; otherwise the item does
				// nothing.
				if(playing_playback){
					if(pause_playback){
						pause_playback=false;
					}else {
						pause_playback=true;
					}
				}
				break;

			case "Replay":
				if(current_file!=null){
					// Reopening decodes a still image again, or starts a fresh player thread for
					// an animation.
					open_media(current_file);
				}
				break;

		}
	}

	public static void main(String[] arg){
		// The constructor builds and shows the window itself, so nothing more is needed here.
		new View();
	}

}
