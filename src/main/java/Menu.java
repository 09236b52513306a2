import javax.microedition.lcdui.Graphics;

// What HighScores asks of the screen that shows it (BubbleCanvas).
interface Menu {
  void drawScreenFrame(Graphics g);

  boolean isTransitionDone();

  String getPromptText(int id);

  void drawPanel(Graphics g, int x, int y, int w, int h);

  void drawMessageIfAny(Graphics g, String msg);

  void drawMessage(Graphics g, String msg);

  void resetToMenuTransition();

  void drawButton(Graphics g, int y, int w, int h, boolean ok, boolean sel);
}
