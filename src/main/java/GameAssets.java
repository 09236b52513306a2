/*
 * Loads, holds and releases the game's images and sprites as static fields, grouped by screen:
 * startup buttons, menu, map, chat bar and sea background, in-game objects and figures, win
 * effects, the bitmap font and the pause image. Each loader fetches files through GameUtil, stores
 * the references, then caches frame sizes and derives layout offsets from them and from the screen
 * size. Derived fields are therefore valid only after their loader has run. Loaders chain:
 * loadGameAssets and loadAwardAssets both call loadChatGui, which calls loadBackground and then
 * Level.loadAssets. Release methods null references and call System.gc or GameUtil.clearCache.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

//-------------------------------------------------------------
// Загрузка и хранение игровых ресурсов
//-------------------------------------------------------------
final class GameAssets {
  
  /**
   * Frame size of the language sprite is cached in langWidth and langHeight by loadLangSprites;
   * unloadLangSprites nulls the sprite but leaves the sizes.
   */
  public static Sprite langSprite = null;
  
  public static int langWidth;
  public static int langHeight;
  
  
  // Основные кнопки
  public static Sprite btnYellowSprite = null;
  public static Sprite btnRedSprite = null;
  public static Sprite btnPurpleSprite = null;
  public static Sprite btnGreenSprite = null;
  public static Sprite btnBlueSprite = null;
  public static Sprite btnPurpleAltSprite = null;
  public static Sprite trophySprite = null;
  public static Sprite scrollArrowSprite = null;
  public static Sprite tableArrowSprite = null;
  public static Sprite pageArrowSprite = null;
  public static int trophyWidth;
  public static int trophyHeight;
  /**
   * Set by loadInitAssets to three green-button frame heights; it stays 0 until that method gets
   * past the green button load.
   */
  public static int btnStackHeight = 0;
  
  // Спрайт наград
  public static Sprite awardSprite = null;
  public static int awardWidth;
  public static int awardHeight;
  
  // Спрайты объектов
  public static Sprite inkSprite = null;
  public static Sprite electricSprite = null;
  public static Sprite perlsSprite = null;
  public static int perlsWidth;
  /**
   * Half of perlsWidth via a right shift, so an odd width rounds down, e.g. 25 gives 12.
   */
  public static int perlsHalfWidth;
  public static Sprite rockSprite;
  public static Sprite shellSprite;
  public static Sprite ptrSprite = null;
  public static int ptrWidth;
  public static Sprite swSprite = null;
  public static Sprite ptSprite = null;
  public static Sprite frozenSprite = null;
  public static Sprite bubbleSprite = null;
  public static int bubbleWidth;
  public static int bubbleHalfWidth;
  public static int bubbleHeight;
  public static Sprite explSprite = null;
  public static int explWidth;
  public static int explHeight;
  public static Sprite pcsrSprite;
  public static Sprite pcssSprite;
  /**
   * Offsets that centre the sw frame inside the perls frame, both computed in loadObjectSprites
   * once both sprites are loaded.
   */
  public static int pcsrOffsetX;
  public static int pcsrOffsetY;
  
  // Спрайты фигур
  public static Sprite sasSprite = null;
  public static Sprite starSprite = null;
  public static int starWidth;
  public static int starHeight;
  public static Sprite hedSprite = null;
  public static int hedWidth;
  public static int hedHeight;
  public static Sprite horSprite = null;
  private static int horHeight;
  public static Sprite fiBlueSprite;
  public static int fiBlueWidth;
  public static int fiBlueHeight;
  public static Sprite fiRedSprite;
  public static int shrWidth;
  public static int shrHeight;
  public static Sprite shrSprite;
  public static Sprite crabSprite;
  
  // Спрайт якоря
  public static Sprite anchorSprite;
  public static int anchorWidth;
  public static int anchorHeight;
  
  // Изображение птицы
  public static Image birdImage = null;
  
  // Изображение растения
  public static Image plantImage = null;
  
  // Изображение чисел
  public static Image sfImage;
  /**
   * One twelfth of the sf image width plus one, computed in loadObjectSprites.
   */
  public static int sfFrameWidth;
  public static int sfHeight;
  
  // Изображения чисел
  public static Image nmsyImage;
  public static Image nmsrImage;
  public static int nmsyWidth;
  public static int nmsyHeight;
  /**
   * Vertical offset that centres the nmsy image against the hor sprite height, lowered by 8 more
   * on 128-pixel-wide screens.
   */
  public static int nmsyOffsetY;
  
  // Отступ сверху, зависит от ширины экрана
  public static int topMargin;
  
  // Спрайты интерфейса
  public static Sprite slpSprite;
  public static Sprite slbSprite;
  public static Sprite slnSprite;
  public static Sprite slluSprite;
  public static Sprite ssSprite;
  public static Sprite slSprite;
  public static int slWidth;
  public static int slHeight;
  
  public static Image ribbonImage;
  public static Image ringImage;
  
  public static Image stoneImage;
  public static int stoneWidth;
  public static int stoneHeight;
  
  public static Sprite winSasSprite;
  public static int winSasWidth;
  
  // Заставка и кнопки
  public static Image titleImage = null;
  public static Image btnSqrGrImage = null;
  public static Image btnSqrFrImage = null;
  
  // Изображение поворота
  private static Image rotationImage;
  
  // Спрайты фона
  public static Image p1Image;
  public static int p1Width;
  public static int p1Height;
  public static Image p3Image;
  public static int p3Width;
  public static int p3Height;
  
  // Координаты фоновых изображений
  public static int posLeftX;
  public static int posRightX;
  public static int posCenterX;
  public static int posTopY;
  public static int posMidY;
  public static int posBottomY;
  
  // Layout values
  public static int sfRowHeight;
  
  // Спрайты паузы
  private static Image pauseImage;
  private static int pauseWidth;
  private static int pauseHeight;
  
  // Спрайты кнопок
  public static Image offImage;
  public static int offWidth;
  public static int offHeight;
  
  // Спрайты кнопок
  public static Image muslaOpenImage;
  public static Image muslaLockedImage;
  public static Image muslaOpenSelImage;
  public static Image muslaLockedSelImage;
  
  // Графика панели чата
  private static Sprite chatSprite;
  public static int chatHeight;
  public static int chatTileWidth;
  private static Image chatArrowImage;
  
  // Спрайт стрелки
  public static Sprite arrowSprite = null;
  public static int arrowWidth;
  public static int arrowHeight;
  
  // Позиция отрисовки панели чата
  private static int chatStartX;
  /**
   * Working fields of paintChatBar: the x of the next segment and the y of the whole bar,
   * overwritten on every call.
   */
  private static int chatCursorX;
  private static int chatPaintY;
  
  // Число средних сегментов панели чата
  public static int chatTileCount = 24;
  
  // Графика экрана основной игры
  public static Image bgImage;            // Фоновое изображение 
  
  public static Image bottomImage1;       // Изображение внизу экрана
  public static Image bottomImage2;       // Изображение внизу экрана
  public static Image starImage;          // Изображение звезды
  public static int bgHeight;
  public static int bottomHeight2;        // Высота дна 
  
  public static Sprite riasySprite;
  public static int riasyWidth;
  
  public static Image unusedImage;
  public static Image  l0Image;
  private static int l0Width;
  private static int l0Height;
  public static int l0X;
  public static int l0Y;

  public static int gameLayoutY;
  
  public static int gameLayoutX;
  
  // Изображения звезд
  public static Sprite starsSprite;
  public static int starsWidth;

  // Заставка (логотип)
  public static Image logoImage = null;

  // Фигура-звезда уровней 30 и 40
  public static int starFigureWidth;
  public static int starFigureHeight;

  // Окно победы
  public static Image winBottomImage;
  public static int winBottomWidth;
  public static int winBottomHeight;
  public static Image winTitleImage;
  public static Image winScoreImage;
  public static int sparkleType = 5;

  // Позиция цифр рядом с фигурой-помощником
  public static int helperTextX;
  
//----- Интерфейс игры -----------------------------------------------------
  
  /**
   * Загрузка графики панели чата и фона
   */
  public static void loadChatGui() {
    // The width check must come before chatStartX is computed below, because the centring uses
    // chatTileCount.
    System.out.println("load 1");
    
    // Only a 320-pixel screen changes the segment count, to 45; other widths keep the field's
    // current value, which starts as 24.
    if (GameConfig.screenWidth == 320) {
      chatTileCount = 45;
      
    }
    
     chatArrowImage = GameUtil.loadImage("/gui/ChatArrow.png");
    
    muslaOpenImage = GameUtil.loadImage("/gui/MuslaOpn.png");
    muslaLockedImage = GameUtil.loadImage("/gui/MuslaLck.png");
    muslaOpenSelImage = GameUtil.loadImage("/gui/MuslaOpnSel.png");
    muslaLockedSelImage = GameUtil.loadImage("/gui/MuslaLckSel.png");
    System.out.println("load 2");
    
    // Sprite.getWidth and getHeight return the size of one frame, so chatTileWidth is the width of
    // a single bar segment.
    chatSprite = GameUtil.loadSprite("/gui/Chat.png", 3, 1);
    chatTileWidth = chatSprite.getWidth();
    chatHeight = chatSprite.getHeight();

    // Centres the whole bar, left cap plus chatTileCount middles plus right cap, on the screen.
    // Example: width 320, 45 segments, tile width 6 gives (320 - 6*47) >> 1 = 19. A bar wider than
    // the screen gives a negative start.
    chatStartX = (GameConfig.screenWidth - chatTileWidth*(chatTileCount+2)) >> 1;
    
    starImage = GameUtil.loadImage("/star.png");
    // Loads bg, dno1 and dno2 and sets bgHeight, so the bgImage test just below sees this call's
    // result.
    loadBackground();
    System.out.println("load 3");
    
    // The riasy sprite is loaded only when a bg image was obtained; otherwise riasySprite and
    // riasyWidth keep their previous values.
    if(bgImage!=null) {
      riasySprite = GameUtil.loadSprite("/riasy.png", 3, 1);
      riasyWidth = riasySprite.getWidth();
    }
    System.out.println("load 4");
    
    l0Image = GameUtil.loadImage("/l0.png");
    l0Width = l0Image.getWidth();
    l0Height = l0Image.getHeight();

    starsSprite = GameUtil.loadSprite("/gui/stars.png", 2, 1);
    starsWidth = starsSprite.getWidth();
    starsSprite.getHeight();
    System.out.println("load 5");
    
    muslaOpenSelImage.getWidth();
    
    // The l0 image is centred horizontally with its bottom edge 20 pixels above the bottom of the
    // screen.
    l0X = (GameConfig.screenWidth - l0Width) >> 1;
    l0Y = GameConfig.screenHeight - l0Height - 20;
    System.out.println("load 6");
    arrowSprite = GameUtil.loadSprite("/gui/arrow.png", 2, 1);
    arrowWidth = arrowSprite.getWidth();
    arrowHeight = arrowSprite.getHeight();
    
    System.out.println("load 7");
    
    // Runs last, after every chat, background and arrow field above has been assigned.
    Level.loadAssets();
  }
  
  /**
   * Выгрузка графики, загруженной в loadChatGui
   */
  public static void unloadChatGui() {
    // Drops the references so System.gc can reclaim them; loadChatGui must run again before code
    // reads these fields.
    chatArrowImage = null;
    muslaOpenImage = null;
    muslaLockedImage = null;
    muslaOpenSelImage = null;
    muslaLockedSelImage = null;
    starImage = null;
    starsSprite = null;
    riasySprite = null;
    System.gc();
  }
  
  
  /**
   * Загрузка графики определённого экрана в игре
   * @param screen
   */
  public static void loadStageImages(int screen) {
    // Each screen index picks a pair of background images; an index outside 0 to 4 only prints and
    // changes nothing.
    System.out.println("-----------------------: "+screen);
    if(screen == 0) {
      p1Image = GameUtil.loadImage("/p1.png");
      p1Width = p1Image.getWidth();
      p1Height = p1Image.getHeight();
      // Unary minus binds before the shift, so this is half the width negated, plus 20. Example:
      // width 100 gives -50 + 20 = -30.
      posLeftX = ((-p1Width >> 1) + 20);
      posRightX = GameConfig.screenWidth - p1Width;
      posCenterX = (-p1Width >> 1);
      // For screen 0 the three rows sit 25 pixels above the bottom: top row at height minus 1.75
      // image heights, middle at 1.5 heights, bottom at 1 height. Example: screen height 320,
      // image height 80 gives 155, 175 and 215.
      posTopY = GameConfig.screenHeight - p1Height - ((3*p1Height) >> 2)-25;
      posMidY = GameConfig.screenHeight - ((6*p1Height) >> 2) - 25;
      posBottomY = GameConfig.screenHeight - p1Height - 25;
      // Screen 0 uses a single image, so the second one from a previous screen is released.
      p3Image = null;
      System.gc();
    }else if(screen == 1) {
      p1Image = GameUtil.loadImage("/p2.png");
      p1Width = p1Image.getWidth();
      p1Height = p1Image.getHeight();
      p3Image = GameUtil.loadImage("/p3.png");
      p3Width = p3Image.getWidth();
      p3Height = p3Image.getHeight();
      // Example for screen 1: p2 width 100 gives posLeftX -80 and posRightX -60, both partly off
      // the left edge; posCenterX leaves two thirds of the p3 width inside the right edge.
      posLeftX = -(p1Width*4)/5;
      posRightX = -(p1Width*3)/5;
      posCenterX = GameConfig.screenWidth-(p3Width*2)/3;
      posTopY = GameConfig.screenHeight -((p1Height*3)/2);
      posMidY = GameConfig.screenHeight -((p1Height));
      posBottomY = GameConfig.screenHeight - p3Height; 

      System.gc();
    }else if(screen == 2) {
      // Screens 2, 3 and 4 load both images but set no positions, so the pos fields keep the
      // values from the last screen 0 or 1 load.
      p1Image = GameUtil.loadImage("/p4.png");
      p1Width = p1Image.getWidth();
      p1Height = p1Image.getHeight();
      p3Image = GameUtil.loadImage("/p5.png");
      p3Width = p3Image.getWidth();
      p3Height = p3Image.getHeight();
      System.gc();
    }else if(screen == 3) {
      p1Image = GameUtil.loadImage("/p7.png");
      p1Width = p1Image.getWidth();
      p1Height = p1Image.getHeight();
      p3Image = GameUtil.loadImage("/p8.png");
      p3Width = p3Image.getWidth();
      p3Height = p3Image.getHeight();
    }else if(screen == 4) {
      p1Image = GameUtil.loadImage("/p9.png");
      p1Width = p1Image.getWidth();
      p1Height = p1Image.getHeight();
      p3Image = GameUtil.loadImage("/p6.png");
      p3Width = p3Image.getWidth();
      p3Height = p3Image.getHeight();
    }
  }
  
  /**
   * Отрисовка панели чата
   * @param g
   */
  public static void paintChatBar(Graphics g, int y) {
    
    // Requires loadChatGui first, since chatSprite, chatStartX, chatTileWidth and chatHeight come
    // from it.
    chatCursorX = chatStartX;
    chatPaintY = y;
    
    // Frame 0 is the left cap, frame 1 is repeated chatTileCount times and frame 2 is the right
    // cap, giving the same total width that chatStartX centres.
    chatSprite.setFrame(0);
    chatSprite.setPosition(chatCursorX, chatPaintY);
    chatSprite.paint(g);
    chatCursorX += chatTileWidth;
    for(int i = 0; i < chatTileCount; ++i) {
      chatSprite.setFrame(1);
      chatSprite.setPosition(chatCursorX, chatPaintY);
      chatSprite.paint(g);
      chatCursorX += chatTileWidth;
    }
    
    chatSprite.setFrame(2);
    chatSprite.setPosition(chatCursorX, chatPaintY);
    chatSprite.paint(g);
    
    // The arrow is drawn just below the bar at a quarter of the screen width; anchor 0 means
    // top-left in MIDP.
    g.drawImage(chatArrowImage, GameConfig.screenWidth>>2, chatPaintY + chatHeight, 0);
    // The banner is drawn after the bar at the same y, so it lands on top of it.
    Banner.drawBanner(g, chatPaintY);
    
  }
  
  /**
   * Сравнение имени с именами /b1.png - /b5.png, результат не используется
   */
  public static void checkBoardNames(String s) {
    s.compareTo("/b1.png");
    s.compareTo("/b2.png");
    s.compareTo("/b3.png");
    s.compareTo("/b4.png");
    s.compareTo("/b5.png");
  }
  
  // Загрузка спрайта /gui/sl.png
  public static void loadSlotSprites() {
    
    // slWidth and slHeight are the size of one sl frame.
    slSprite = GameUtil.loadSprite("/gui/sl.png", 4, 1);
    
    slWidth = slSprite.getWidth();
    slHeight = slSprite.getHeight();
  }
  
  public static void loadRotationImage() {
    // Each size query runs only when a rotation image was obtained.
    rotationImage = GameUtil.loadImage("/gui/rotation.png");
    if(rotationImage!=null) rotationImage.getHeight();
    if(rotationImage!=null) rotationImage.getWidth();
  } 

  public static void loadLangSprites() {
    langSprite = GameUtil.loadSprite("/gui/lang.png", 5, 1);
    langWidth = langSprite.getWidth();
    langHeight = langSprite.getHeight();
  }

  public static void unloadLangSprites() {
    langSprite = null;
    // Only the language sprite reference is dropped here; clearing the GameUtil cache happens for
    // every caller of this method.
    GameUtil.clearCache();
  }

  
  /**
   * Загрузка фона (море и дно) меню, карты и игры
   */
  private static void loadBackground() {
    bgImage = GameUtil.loadImage("/bg.png");
    bottomImage1 = GameUtil.loadImage("/dno1.png");
    bottomImage2 = GameUtil.loadImage("/dno2.png");
    // Without a bg image, bgHeight falls back to the screen height minus the dno1 height, which
    // needs dno1 to be present.
    if(bgImage!=null) {
      bgHeight = bgImage.getHeight();
    }else{
      bgHeight = GameConfig.screenHeight - bottomImage1.getHeight();
    }  
    bottomHeight2 = bottomImage2.getHeight();
  }

  /**
   * Загрузка фона меню и рамки выбора
   */
  public static void loadMenuAssets() {
    loadBackground();
    // Both loadMenuAssets and loadAwardAssets load this frame image; releaseSquareFrame nulls it
    // again.
    btnSqrFrImage = GameUtil.loadImage("/gui/btnsqrfr.png");
  }

  /**
   * Выгрузка графики меню
   */
  public static void releaseMenuAssets() {
    // Releases the language sprite and the square frame image that loadMenuAssets loaded.
    unloadLangSprites();
    releaseSquareFrame();
  }

  /**
   * Загрузка графики карты
   */
  public static void loadMapAssets() {
    // The map loader is the award loader, which also runs loadChatGui and so loads the background
    // and Level assets.
    loadAwardAssets();
  }

  /**
   * Загрузка фоновых картинок карты текущей главы
   */
  public static void loadMapBackground() {
    // Uses the saved chapter as the screen index, or screen 0 when no progress exists.
    loadStageImages(BubbleCanvas.progress != null ? BubbleCanvas.progress.chapter : 0);
  }

  /**
   * Загрузка графики игры
   */
  public static void loadGameAssets() {
    // Order matters: the chat bar and background load before the object sprites, and
    // loadObjectSprites sets the loading flag itself.
    loadChatGui();
    loadObjectSprites();
  }

  /**
   * Выгрузка графики игры
   */
  public static void releaseGameAssets() {
    releaseObjectSprites();
  }

  /**
   * Загрузка графики окна победы
   */
  public static void loadWinAssets() {
    // Must come first: winScoreImage below copies the ribbonImage reference that loadEffectImages
    // sets.
    loadEffectImages();
    winTitleImage = GameUtil.loadImage("/l.png");
    winScoreImage = ribbonImage;
    // dno2 is loaded again here into its own field, separate from bottomImage2.
    winBottomImage = GameUtil.loadImage("/dno2.png");
    winBottomWidth = winBottomImage.getWidth();
    winBottomHeight = winBottomImage.getHeight();
  }

//--- Загрузка ресурсов --------------------------------------------------
  
  //----- Начальная загрузка -----------------------------------------------------------------------------
  /**
   * Начальная загрузка изображений
   */
  public static void loadInitAssets() {
    Log.debug("initLoad - in()");
    
    // Any exception silently ends the sequence: fields after the failing load keep their previous
    // values and BubbleCanvas.loading is left true.
    try {
      
      // While the flag is true, each repaintNow between the batches below redraws the screen
      // mid-load.
      BubbleCanvas.loading = true;
      GameMidlet.gameScreen.repaintNow();
      // Only when the title image is still absent is the board-name check run and an extra repaint
      // done.
      if(titleImage == null) {
        checkBoardNames("/s.png");
        GameMidlet.gameScreen.repaintNow();
      } 
      
      // Кнопки меню
      btnYellowSprite = GameUtil.loadSprite("/gui/btny.png", 3, 3);
      btnRedSprite = GameUtil.loadSprite("/gui/btnr.png", 3, 3);
      GameMidlet.gameScreen.repaintNow();
      
      btnPurpleSprite = GameUtil.loadSprite("/gui/btnp.png", 3, 3);
      btnGreenSprite = GameUtil.loadSprite("/gui/btng.png", 3, 3);
      GameMidlet.gameScreen.repaintNow();
      
      btnBlueSprite = GameUtil.loadSprite("/gui/btnb.png", 3, 3);
      btnPurpleAltSprite = GameUtil.loadSprite("/gui/btnpu.png", 3, 3);
      GameMidlet.gameScreen.repaintNow();
      
      // Спрайт трофеев
      trophySprite = GameUtil.loadSprite("/gui/trphs.png", 12, 1);
      
      trophyWidth = trophySprite.getWidth();
      trophyHeight = trophySprite.getHeight();
      GameMidlet.gameScreen.repaintNow();
      
      // Next, btnStackHeight is set from the green button loaded above, so it would fail if that
      // load returned null.
      btnSqrGrImage = GameUtil.loadImage("/gui/btnsqrgr.png");
      
      // Рассчитаем высоту стэка основных кнопок
      btnStackHeight = btnGreenSprite.getHeight()*3; 
      
      // Scroll, page and table arrow sprites; the first two are built with arguments 1, 2, the
      // table arrow with 2, 1.
      scrollArrowSprite = GameUtil.loadSprite("/gui/sarwsy.png", 1, 2);
      pageArrowSprite = GameUtil.loadSprite("/gui/sarwsb.png", 1, 2);
      tableArrowSprite = GameUtil.loadSprite("/gui/sarwsg.png", 2, 1);
      GameMidlet.gameScreen.repaintNow();

      // Пузырь
      bubbleSprite = GameUtil.loadSprite("/obj/bub.png", 3, 1);
      
      // The off button size is cached here for code that places it.
      offImage = GameUtil.loadImage("/gui/off.png");
      offWidth = offImage.getWidth();
      offHeight = offImage.getHeight();
      // Cleared only when every load above succeeded, followed by a final repaint without the
      // loading state.
      BubbleCanvas.loading = false;
      GameMidlet.gameScreen.repaintNow();
    }catch(Exception ex) {}
    
    Log.debug("initLoad - out()");
  }  
  
  /**
   * Загрузка данных для окна награды
   */
  public static void loadAwardAssets() {
    // The loading flag wraps the whole award load, including the nested loadChatGui call.
    BubbleCanvas.loading = true;
    GameMidlet.gameScreen.repaintNow();
    // Спрайт наград
    awardSprite = GameUtil.loadSprite("/gui/award.png", 2, 1);
    awardWidth = awardSprite.getWidth();
    awardHeight = awardSprite.getHeight();
    
    btnSqrFrImage = GameUtil.loadImage("/gui/btnsqrfr.png");
    
    // Also loads the background and runs Level.loadAssets, so the map and award screens get the
    // chat bar and sea in one call.
    loadChatGui();
    BubbleCanvas.loading = false;
    GameMidlet.gameScreen.repaintNow();
  }
  
  /**
   * Принудительная сборка мусора
   */
  public static void runGarbageCollection() {
    System.gc();
  }
  
  /**
   * Уничтожает кнопку с рамкой и запускает сборку мусора
   */
  public static void releaseSquareFrame() {
    // Clearing the only reference here lets the following gc reclaim the image.
    btnSqrFrImage = null;
    System.gc();
  }  
  
  
 
  /**
   * Загрузка спрайтов объектов, фигур и интерфейса игры
   */
  public static void loadObjectSprites() {
    
    // The loading flag stays true through every batch below and is cleared at the end.
    BubbleCanvas.loading = true;
    GameMidlet.gameScreen.repaintNow();
    // Спрайты объектов
    perlsSprite = GameUtil.loadSprite("/obj/perls.png", 17, 1);

    inkSprite = GameUtil.loadSprite("/obj/ink.png", 3, 1);
    electricSprite = GameUtil.loadSprite("/obj/electric.png", 3, 1);

    
    // Frame sizes are read right after loading, so perls must succeed before any of the later
    // derived values.
    perlsWidth = perlsSprite.getWidth();
    perlsHalfWidth = perlsWidth>>1;
    perlsSprite.getHeight();
    
    rockSprite = GameUtil.loadSprite("/obj/rock.png", 3, 1);
    shellSprite = GameUtil.loadSprite("/obj/shell.png", 2, 1);
    
    ptrSprite = GameUtil.loadSprite("/obj/ptr.png", 9, 1);
    swSprite = GameUtil.loadSprite("/obj/sw.png", 3, 1);
    ptSprite = GameUtil.loadSprite("/obj/pt.png", 3, 1);
    
    frozenSprite = GameUtil.loadSprite("/obj/frozen.png", 5, 1);
    
    // Both offsets need the perls and sw sprites, so these lines must follow both loads. Example:
    // perls 30 wide, sw 20 wide gives (30 - 20) >> 1 = 5.
    pcsrOffsetX = (perlsSprite.getWidth() - swSprite.getWidth()) >> 1;
    pcsrOffsetY = (perlsSprite.getHeight() - swSprite.getHeight()) >> 1;

    GameMidlet.gameScreen.repaintNow();
    
    // The bubble sprite is loaded again here, replacing any copy made by loadInitAssets, so
    // bubbleWidth below matches this sprite.
    bubbleSprite = GameUtil.loadSprite("/obj/bub.png", 3, 1);
    explSprite = GameUtil.loadSprite("/obj/expl.png", 2, 1);
    pcsrSprite = GameUtil.loadSprite("/obj/pcsr.png", 4, 1);
    pcssSprite = GameUtil.loadSprite("/obj/pcss.png", 4, 1);
    GameMidlet.gameScreen.repaintNow();

    // Спрайты фигур
    sasSprite = GameUtil.loadSprite("/fig/sas1.png", 5, 1);
    starSprite = GameUtil.loadSprite("/fig/star1.png", 6, 1);
    hedSprite = GameUtil.loadSprite("/fig/hed1.png", 1, 1);
    horSprite = GameUtil.loadSprite("/fig/hor1.png", 2, 1);
    GameMidlet.gameScreen.repaintNow();
    
    fiBlueSprite = GameUtil.loadSprite("/fig/fi_blue.png", 2, 1);
    fiRedSprite = GameUtil.loadSprite("/fig/fi_red.png", 2, 1);
    shrSprite = GameUtil.loadSprite("/fig/shr.png", 4, 1);
    crabSprite = GameUtil.loadSprite("/fig/crab.png", 2, 1);
    GameMidlet.gameScreen.repaintNow();
    
    // Загрузка спрайта якоря
    anchorSprite = GameUtil.loadSprite("/obj/anchor.png", 5, 1);
    
    birdImage = GameUtil.loadImage("/fig/bird.png");
    plantImage = GameUtil.loadImage("/obj/plant.png");
    
    GameMidlet.gameScreen.repaintNow();
    //----- Изображения чисел -----

    sfImage = GameUtil.loadImage("/gui/sf.png");
    // One row of sf images is its height plus 4 pixels of spacing.
    sfRowHeight = sfImage.getHeight() + 4;

    nmsrImage = GameUtil.loadImage("/gui/nmsr.png");
    nmsyImage = GameUtil.loadImage("/gui/nmsy.png");

    nmsyWidth = nmsyImage.getWidth();
    nmsyHeight = nmsyImage.getHeight();
    GameMidlet.gameScreen.repaintNow();
    
    //----- Спрайты интерфейса -----
    
    slpSprite = GameUtil.loadSprite("/gui/slp.png", 7, 1);
    slbSprite = GameUtil.loadSprite("/gui/slb.png", 9, 1);
    slnSprite = GameUtil.loadSprite("/gui/sln.png", 4, 1);
    slluSprite = GameUtil.loadSprite("/gui/sllu.png", 7, 1);
    ssSprite = GameUtil.loadSprite("/gui/ss.png", 2, 1);
    GameMidlet.gameScreen.repaintNow();

    // Sizes are read after all sprites exist, so each derived value below depends only on loads
    // already done.
    ptrWidth = ptrSprite.getWidth();
    
    // Запомним размеры спрайта
    bubbleWidth = bubbleSprite.getWidth();
    bubbleHalfWidth = bubbleWidth>>1;
    bubbleHeight = bubbleSprite.getHeight();
    explWidth = explSprite.getWidth();
    explHeight = explSprite.getHeight();
    GameMidlet.gameScreen.repaintNow();
    
    sasSprite.getWidth();
    sasSprite.getHeight();
    starWidth = starSprite.getWidth();
    starHeight = starSprite.getHeight();
    hedWidth = hedSprite.getWidth();
    hedHeight = hedSprite.getHeight();
    // Centres a one-eleventh slice of the nmsy width across the hor width. Example: hor 40 wide,
    // nmsy 110 wide gives (40 - 10) >> 1 = 15.
    helperTextX = (horSprite.getWidth() - nmsyWidth / 11) >> 1;
    horHeight = horSprite.getHeight();
    GameMidlet.gameScreen.repaintNow();
    
    fiBlueWidth = fiBlueSprite.getWidth();
    fiBlueHeight = fiBlueSprite.getHeight();
    shrWidth = shrSprite.getWidth();
    shrHeight = shrSprite.getHeight();
    crabSprite.getWidth();
    crabSprite.getWidth();
    GameMidlet.gameScreen.repaintNow();
    
    anchorWidth = anchorSprite.getWidth();
    anchorHeight = anchorSprite.getHeight();
    GameMidlet.gameScreen.repaintNow();
    
    // Посчитаем смещения кадров для рисования чисел
    sfFrameWidth = (sfImage.getWidth()/12) + 1;
    // sfFrameWidth is set just above as sf width / 12 + 1; e.g. a 120-pixel image gives 11.
    sfHeight = sfImage.getHeight();

    // Needs horHeight and nmsyHeight, both set earlier in this method, and must precede the
    // 128-pixel adjustment below.
    nmsyOffsetY = (horHeight - nmsyHeight) >> 1;
    
    // Отступ сверху в зависимости от ширины экрана
    if(GameConfig.screenWidth == 480) {
      // Each supported width sets its own top margin; any other width leaves topMargin at its
      // previous value, initially 0.
      topMargin = 65;
    }
    if(GameConfig.screenWidth == 360) {
      topMargin = 50;
    }
    if(GameConfig.screenWidth == 320) {
      topMargin = 25;
    }
    if(GameConfig.screenWidth == 240) {
      topMargin = 35;
    }
    if(GameConfig.screenWidth == 176) {
      topMargin = 25;
    }
    if(GameConfig.screenWidth == 128) {
      topMargin = 16;
      // On the smallest screen the number offset is also lifted by 8 pixels after the centring
      // above.
      nmsyOffsetY = nmsyOffsetY - 8;
    }
    
    pauseImage = GameUtil.loadImage("/gui/pause.png");

    // Without a pause image its size fields are left unchanged, and paintPauseButton returns
    // early.
    if(pauseImage != null) {
      pauseWidth = pauseImage.getWidth();
      pauseHeight = pauseImage.getHeight();
    }
    // Clearing the flag and repainting once more ends the loading display.
    BubbleCanvas.loading = false;
    GameMidlet.gameScreen.repaintNow();
  }
  
  /**
   * Выгружает спрайты объектов
   */
  public static void releaseObjectSprites() {
    
    // Спрайты объектов
    perlsSprite = null;
    // Nulls the references so the following cache clear and later collection can free them;
    // loadObjectSprites must run again before game drawing.
    rockSprite = null;
    shellSprite = null;
    ptrSprite = null;
    swSprite = null;
    ptSprite = null;
    frozenSprite = null;
    bubbleSprite = null;
    explSprite = null;
    pcsrSprite = null;
    pcssSprite = null;
    
    // Спрайты фигур
    sasSprite = null;
    starSprite = null;
    hedSprite = null;
    horSprite = null;
    fiBlueSprite = null;
    fiRedSprite = null;
    shrSprite = null;
    crabSprite = null;
    anchorSprite = null;
    birdImage = null;
    
    // Изображение чисел
    sfImage = null;
    nmsyImage = null;
    nmsrImage = null;
    
    // Спрайты интерфейса
    slpSprite = null;
    slbSprite = null;
    slnSprite = null;
    ssSprite = null;
    
    // The GameUtil cache is cleared last, after every field reference is dropped.
    GameUtil.clearCache();
  }
  
  //----- Загрузка эффектов ---------------------------------------------------------------
  
  /**
   * Загрузка изображений эффектов
   */
  public static void loadEffectImages() {
    // Shows the loading screen, loads figure effect images, ribbon, ring, stone and win sprite,
    // then clears the flag.
    BubbleCanvas.loading = true;
    GameMidlet.gameScreen.repaintNow();
    
    // Загрузка изображений фигур    
    GameUtil.loadImage("/fig/e_sas.png");
    GameUtil.loadImage("/fig/e_oct.png");
    GameMidlet.gameScreen.repaintNow();
    
    GameUtil.loadImage("/fig/e_star.png");
    
    // loadWinAssets reuses this reference as winScoreImage, so it must be set before that copy.
    ribbonImage = GameUtil.loadImage("/obj/ribbon.png");
    GameMidlet.gameScreen.repaintNow();
    
    ringImage = GameUtil.loadImage("/obj/ring.png");
    
    // Камень
    stoneImage = GameUtil.loadImage("/fig/stone.png");
    // The stone size is read straight after loading, so a missing stone image stops the method
    // before the win sprite loads.
    stoneWidth = stoneImage.getWidth();
    stoneHeight = stoneImage.getHeight();
    
    // Спрайты победной фигуры
    winSasSprite = GameUtil.loadSprite("/fig/win_sas.png", 2, 1);
    // winSasWidth is the width of one win_sas frame.
    winSasWidth = winSasSprite.getWidth();
    winSasSprite.getHeight();
    BubbleCanvas.loading = false;
    GameMidlet.gameScreen.repaintNow();
  }
  
  /**
   * Создаёт экземпляр рендерера шрифтов
   */
  public static void createFontRenderer() {
    // Builds the BitmapFont from the fnt.png image and the FontTable arrays; the last two
    // arguments are passed as 1 and false.
    try {
      // Creates the Font renderer
      BubbleCanvas.bitmapFont = new BitmapFont(
          GameUtil.loadImage("/font/fnt.png"),
          FontTable.charCodes,
          FontTable.charOffsets,
          FontTable.charWidths,
          1,
          false);
    } catch(Exception ex) {
      // On failure the exception is only logged and BubbleCanvas.bitmapFont keeps its previous
      // value.
      Log.debug("font Exception: " + ex.toString());
    }
  }
  
  //-------------------------------------------------------------------------------------------------------------
  
  /**
   * Отображает на экране картинку паузы
   */
  public static void paintPauseButton(Graphics g) {
    // Draws nothing when no pause image was loaded by loadObjectSprites.
    if(pauseImage == null) return;
    
    g.setClip(
        ScreenSize.screenWidth - pauseWidth, 
        ScreenSize.screenHeight - pauseHeight, 
        pauseWidth,
        pauseHeight);
    
    // The clip set just above limits drawing to the bottom-right rectangle the size of the pause
    // image, and it is left in place after return, so later drawing with this Graphics stays
    // clipped there until the caller resets it.
    g.drawImage(
        pauseImage, 
        ScreenSize.screenWidth - pauseWidth,
        ScreenSize.screenHeight - pauseHeight,
        0);
    
  }
}
// End of GameAssets.java
