/*
 * Keeps a grid of perls laid out in offset hex rows, plus a one-dimensional perl queue, and runs
 * their whole life cycle: setting up a level, placing shots, finding groups to pop, dropping
 * groups that hang free, per-tick updates and painting. A cell value packs a base colour with
 * extra data: hundreds for blocks that take several hits, 500..899 for overlay bonuses, and 1000
 * or more for perls turning to stone; baseType unpacks all of these. placePerl (grid) or
 * addToStack (queue) fills stackCells with tagged cell indices, and paint works through that stack
 * over several frames, scoring when it empties. update runs once per tick and branches on mode:
 * grid modes sweep floating groups and slide columns, mode 3 moves the queue, and mode 6 moves
 * falling perls. Nearly all state is package-visible and is read or written by BubbleCanvas and
 * the game screen.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

final class Perls {

    int perlCount;                  // количество шариков на поле
    int stackSize;                  // количество шариков в стэке перед взрывом
    /**
     * Set to the queue size used by startLevel when it builds the mode-3 queue.
     */
    int queueLength;
    /**
     * cellWidth, halfCellWidth, rowHeight and halfRowHeight are pixel sizes that reset derives
     * from the loaded perl sprite.
     */
    int cellWidth = 0;              // размеры поля
    int halfCellWidth = 0;
    int rowHeight = 0;
    int halfRowHeight = 0;
    /**
     * Height reserved above the grid. reset sets it and gridTop to the same value, and
     * updateDangerFlags and paint use it to place the container bottom at topMargin + rows *
     * rowHeight.
     */
    int topMargin = 0;
    int gridTop = 0;                 // координаты верхнего левого угла
    int gridLeft = 0;
    int oddRowOffsetX = 0;              // координаты для четных рядов
    int gridRight = 0;

    /**
     * Indexed [row][col]. In mode 6, rows 0..3 act as a per-column table for falling perls
     * instead: row 0 holds the type, row 1 the X pixel, row 2 the Y position times four, and row 3
     * the fall speed.
     */
    int cells[][] = null;             // содержимое каждой ячейки
    int cols = 0;                // количество колонок
    int rows = 0;                // количество рядов
    /**
     * Each entry is a flat index row * cols + col. placePerl and addToStack add 1000 to every
     * entry as an animation tag. paint decodes entries as step * 500 + index, so flat indices must
     * stay below 500 for the decoding to work.
     */
    int stackCells[] = null;          // координаты стэка шариков (одновременно и для queueStack)
    /**
     * Scratch list. It holds a flood-fill result in placePerl and the unvisited occupied cells in
     * resolveMatches.
     */
    int floodSet[] = null;            // для хранения множества шариков
    /**
     * Cells that resolveMatches has cleared because they hung free. paint keeps them in this list
     * while the falling-glass animation plays, then empties it.
     */
    int explodeList[] = null;         // для хранения списка взрываемых шариков
    int floodPath[] = null;           // для хранения пути поиска группы шаров
    int levelTypes[] = null;          // массив используемых в уровне шариков
    int availableTypes[] = null;      // массив доступных шариков

    // Zuma
    int perlQueue[] = null;           // очередь шариков
    /**
     * Queue slot where closeGap last removed a gap. The run at that slot is checked for a match
     * once no gaps remain. A value of -1 means nothing is pending.
     */
    private int holeIndex;          // координаты для закрытия зумы дырки
    /**
     * Column that placePerl clears for a type-902 shot, on the row where the shot was placed.
     */
    int lastHitCol;

    /**
     * comboTimer counts down by 30 on each grid-mode update and clears comboCount when it reaches
     * zero. poppedCount is the size of the last popped stack and is used for scoring. typeCount
     * and queueSize set how startLevel builds the next queue, and both grow across starts.
     */
    int
    poppedCount,
    totalPerls, matchedCount, comboTimer, comboCount, popStreak,
    spawnPhase, spawnCount,
    typeCount = 3, queueSize = 30,
    pendingShift, shiftOffset;
    /**
     * Screen position of the last stack cell to pop. refreshPerlState shows its level-clear bonus
     * number there.
     */
    private int popX, popY;
    /**
     * needsCheck signals overflow or loss. In grid modes, update turns it into clearing the whole
     * field, and in mode 3 it makes the queue advance quickly. Most writers set it with OR, so it
     * stays true.
     */
    boolean
    needsCheck,
    landing;

    int level,
        mode;

    /**
     * Type of the next shot. Values 0..6 are plain colours. 11, 14, 15 and 600-plus values are
     * specials from prepareNextPerl.
     */
    int nextPerl;
    int nextBonusIn;    // счётчик появления следующего бонуса на поле

    /**
     * bombMode turns on the blocking and special-group rules in resolveMatches. hasEffects turns
     * on ageCells and the damageArea pass in placePerl. needsSweep asks update to run
     * resolveMatches once the pop stack is empty.
     */
    boolean autoFire,
            bombMode,
            nearDanger,
            bonusMode,
            needsSweep,
            needsRedraw,
            hasEffects;

    boolean frozen = false;

    /**
     * startLevel sets this to 1. In mode 6, a perl that falls off while phase is 2 and bonusMode
     * is on sets needsCheck.
     */
    int phase;
    /**
     * Number of cells with base type 8 or 9 (blocks), recounted by refreshPerlState and decreased
     * by damageCell when a block breaks.
     */
    private int bombCount;
    /**
     * Milliseconds between spawns of falling perls in mode 6 when bonusMode is on. Otherwise the
     * spacing is fixed at 2000.
     */
    int dropInterval = 2000;


    /**
     * Сброс параметров поля
     */
    final void reset() {
        // Layout is recomputed only after the perl sprite has loaded, and cols must already be
        // set, because gridLeft centres cols * cellWidth on the screen.
        if(GameAssets.perlsSprite != null) {
            // определить размеры поля
            cellWidth       = GameAssets.perlsWidth;
            halfCellWidth   = cellWidth / 2;
            rowHeight       = GameAssets.perlsSprite.getHeight();
            //
            halfRowHeight   = rowHeight / 2;
            // The bar height plus a 3-pixel pad above and below, then doubled. For example, a bar
            // 10 pixels high gives (3 + 10 + 3) * 2 = 32.
            topMargin       = 3 + GameAssets.sfImage.getHeight() + 3;
            topMargin       <<= 1;
            //
            gridTop         = topMargin;
            // Example with a screen 240 wide, 8 columns and cellWidth 24: (240 - 192) / 2 = 24,
            // then a quarter cell (6) is added, giving gridLeft 30, oddRowOffsetX 18 and gridRight
            // 222.
            gridLeft        = (ScreenSize.screenWidth - cols * cellWidth) / 2;
            gridLeft        += halfCellWidth / 2;
            oddRowOffsetX   = gridLeft - halfCellWidth;
            gridRight       = gridLeft + cols * cellWidth;
        }

        // Every array cleared here must be allocated before reset is called, because none of them
        // is created in this class.
        for(int i = bounceTimers.length - 1; i >= 0; i--) {
            bounceTimers[i] = 0;
        }

        IntList.clear(stackCells);
        IntList.clear(floodSet);
        IntList.clear(explodeList);
        IntList.clear(floodPath);
        // zuma
        IntList.clear(perlQueue);
        // иниц. массив с данными о ячейках
        for(int row = 0; row < rows; row++) {
            for(int col = 0; col < cols; col++) {
                cells[row][col] = Level.EMPTY;
            }
        }
        // lastColumn is set to -1 so that dropPerl accepts any column for the first drop.
        // holeIndex is set to -1 so that no queue run check is pending.
        needsSweep = false;
        landing = false;
        lastColumn = -1;
        poppedCount = 0;
        holeIndex = -1;
    }

    /**
     * Builds the countdown to the next grid bonus: cols times 1 + randomInt(2), plus
     * randomInt(cols). For example, with 8 columns and draws of 1 and 3, the result is 2 * 8 + 3 =
     * 19 drops.
     */
    private int randomSpawn() {
        int direction = 1 + GameUtil.randomInt(2);
        int drops = cols * direction;
        int mod = GameUtil.randomInt(cols);
        return drops + mod;
    }

    /**
     * Заполнить поле шариками из указанного уровня
     */
    final void loadLevel(int level) {
        // Reads one signed byte per cell in row-major order from the resource named after the
        // level number, so level 12 reads "/12.l". The layout must match the current rows and
        // cols.
        Log.debug("loadLevel() - in");
        try {
            InputStream iStream = GameUtil.appClass.getResourceAsStream("/" + level + ".l");
            DataInputStream dis = new DataInputStream(iStream);
            for(int y = 0; y < rows; y++) {
                for(int x = 0; x < cols; x++) {
                    int tempType = dis.readByte();
                    // убрать знак, если он потерялся при считывании элемента
                    if(tempType < -1) {
                        tempType += 255;
                    }
                    // A byte of -1 marks an empty cell. Every other value counts toward
                    // totalPerls, and only startLevel sets that counter back to zero.
                    if(tempType == -1) { // пустые ячейки
                        cells[y][x] = Level.EMPTY;
                    } else {
                        totalPerls++;
                        // The hundreds digit becomes the number of hits a block needs, since
                        // damageCell removes 100 per hit and clears the cell once the value drops
                        // below 100. So 308 breaks on its third hit.
                        if(tempType == 8) {         // блок на три попадания
                            cells[y][x] = (tempType + 300);
                        } else if(tempType == 9) {  // блок на два попадания
                            cells[y][x] = (tempType + 200);
                        } else if(tempType == 10) {
                            cells[y][x] = tempType;
                        } else {
                            // A two-digit code is split into hits and colour: 23 becomes 203, a
                            // colour-3 block that breaks on its second hit. Codes 0..7 stay plain
                            // perls.
                            cells[y][x] = 100 * (tempType / 10) + tempType % 10;
                        }
                    }
                }
            }
            dis.close();
            iStream.close();
            System.gc();
        } catch(Exception e) { }
        // levelTypes is rebuilt from the colours actually on the field, so dropPerl only spawns
        // colours that the level contains.
        refreshPerlState();
        IntList.clear(levelTypes);
        IntList.addAll(levelTypes, availableTypes);
        Log.debug("loadLevel() - out");
    }

    /**
     * Заполнить поле случайными шариками
     */
    final void fillRandom(int parcelQuantity, int maxTypes, int startRow) {
        // Fills the top parcelQuantity rows with random types below maxTypes. Every filled cell
        // adds to totalPerls.
        Log.debug("createRandomPerls() - in");
        randomSpawn();

        for(int row = 0; row < parcelQuantity; row++) {
            for(int col = 0; col < cols; col++) {
                totalPerls++;
                cells[row][col] = GameUtil.randomInt(maxTypes);
                // Type 7 becomes an overlay cell, 507. randomizeBonusCells later gives such cells
                // a real colour from availableTypes.
                if(cells[row][col] == 7) {
                    cells[row][col] = 507;
                }
            }
        }
        refreshPerlState(); // обновить массив с доступными шарами
        // Both lists are compacted after the rebuild. dropPerl picks from levelTypes by index up
        // to its size, so gaps would give free slots.
        IntList.compact(availableTypes);
        IntList.clear(levelTypes);
        IntList.addAll(levelTypes, availableTypes);
        IntList.compact(levelTypes);
        Log.debug("createRandomPerls() - out");
    }

    int bombCell;   // координаты бомбы

    /**
     * Заполнить очередь шариков перед началом игры
     */
    final void startLevel() {
        // Resets the score, combo and bonus state for a new mode-3 round and builds the queue.
        // bonusTimer -1 turns off grid bonuses in dropPerl.
        phase = 1;
        level = 0;
        popStreak = 0;
        comboTimer = 0;
        comboCount = 0;
        bonusMode = true;
        needsCheck = false;
        bombMode = autoFire = hasEffects = false;
        bombCol = bombRow = -1;
        bonusTimer = -1;
        totalPerls = 0;
        matchedCount = 0;
        mode = 3;
        shiftCount = 0;

        // Stops a colour from appearing more than twice in a row. In the sequence 2, 2, 2, the
        // third 2 raises repeat to 2, so it is re-rolled until it differs from the previous
        // colour, and the counter resets.
        int prev = -1;
        int repeat = 0;
        int qLength = queueSize;
        int types = typeCount;

        for(int i = 0; i < qLength; i++) {
            perlQueue[i] = GameUtil.randomInt(types);
            if(prev == perlQueue[i]) {
                if(++repeat > 1) {
                    do {
                        perlQueue[i] = GameUtil.randomInt(types);
                    } while(prev == perlQueue[i]);
                } else {
                    prev = perlQueue[i];
                    continue;
                }
            }
            repeat = 0;
            prev = perlQueue[i];
        }
        // The whole queue array up to queueSize is filled, so perlQueue must hold at least
        // queueSize slots.
        queueLength = qLength;
        refreshPerlState();
        prepareNextPerl();
        // увеличить размеры очереди и количество типов
        queueSize += 10;
        if(queueSize > 60) {
            queueSize = 30;
            typeCount++;
        }
        if(typeCount >= 7) {
            typeCount = 7;
        }
    }

    /**
     * Изменить интервал и сбросить таймер смены положения поля
     */
    final void resetShiftTimer() {
        // shiftTimer counts update ticks up to shiftInterval, which is (2 + randomInt(4)) * 65. A
        // draw of 1 gives 195 ticks.
        shiftTimer = 0;
        shiftInterval = (2 + GameUtil.randomInt(4)) * 65;
        pendingShift = -1;
    }

    int lastColumn;
    int bombRow;    // координаты для текущей бомбы
    int bombCol;

    int dropDelay = 65;   // задержка сдвига очереди

    /**
     * Сбросить шарик в указанной колонке
     */
    final void dropPerl(int column) {
        // A drop is ignored for a column outside the grid, or for the same column as the previous
        // drop.
        if(column < 0) { return; }
        if(column > cols - 1) { return; }
        if(lastColumn == column) { return; }
        // отскок
        bounceTimers[column] = halfRowHeight;
        // нижний ряд занят — поле переполнено
        if(cells[rows - 1][column] != Level.EMPTY) {
            needsCheck = true;
        }
        // сдвигаем вниз
        for(int row = rows - 1; row >= 1; row--) {
            cells[row][column] = cells[row - 1][column];

            // Stack entries waiting to pop in this column follow the shift. The flat index is
            // taken with % 1000 so the animation tag survives. With 8 columns, entry 1019 is row
            // 2, column 3; when column 3 shifts, it becomes 1019 - 19 + 27 = 1027.
            if(stackSize > 0) {
                for(int sIndex = 0; sIndex < stackSize; sIndex++) {
                    int scCol  = stackCells[sIndex] % 1000;
                    int scRow  = scCol / cols;
                    int scCol2 = scCol % cols;
                    if(scCol2 == column) {
                        if(scRow == row - 1) {
                            stackCells[sIndex] -= scCol;
                            stackCells[sIndex] += (scRow + 1) * cols + scCol2;
                        }
                    }
                }
            }
        }
        // нужно ли отображать красные полосы у края контейнера
        updateDangerFlags();
        // определить тип нового шарика
        int iNewType = IntList.size(levelTypes);
        iNewType = GameUtil.randomInt(iNewType);
        cells[0][column] = IntList.get(levelTypes, iNewType);
        // бонус на поле?
        if(bonusTimer != -1) {
            if(bonusTimer > 0) {
                bonusTimer--;
            } else {
                bonusTimer = randomSpawn();
                // какой бонус выбрать?
                cells[0][column] = getLevelBonus(cells[0][column]);
            }
        }
        IntList.compact(levelTypes);
        // увеличить счётчик шариков в игре
        totalPerls++;
        // запомнить номер этой колонки
        lastColumn = column;
        // Splash at the top centre of the column that received the new perl.
        BubbleCanvas.bubbles.addSplash(gridLeft + column * cellWidth + halfCellWidth, gridTop);
        //
        updateDangerFlags();
    }

    /**
     * Бонусный вариант нового шарика в зависимости от уровня
     */
    private int getLevelBonus(int type) {
        // Adds a bonus overlay to a colour: +600 makes a time bonus, +700 a bomb and +800 slow
        // motion, which placePerl reads back when the perl pops. Without bonusMode the level
        // number picks the options. With bonusMode, two separate random draws pick among the
        // three.
        Log.debug("getLevelBonus() - in");
        if(!bonusMode) {
            switch (level) {
                case 5:
                case 6:
                case 7: {
                    int r = GameUtil.randomInt(100) % 3;
                    if(r == 0) {
                        Log.debug("getLevelBonus() - out1");
                        return type + 700;
                    }
                    if(r == 1) {
                        Log.debug("getLevelBonus() - out1");
                        return type + 800;
                    }
                    Log.debug("getLevelBonus() - out2");
                    return type + 600;
                }

                case 8:
                case 9: {
                    if(GameUtil.randomInt(100) % 2 == 0) {
                        Log.debug("getLevelBonus() - out1");
                        return type + 700;
                    }
                    Log.debug("getLevelBonus() - out2");
                    return type + 600;
                }

                case 10:
                case 11:
                case 12:
                case 14: {
                    if(GameUtil.randomInt(100) % 2 == 0) {
                        return type + 800;
                    }
                    // A second, independent draw, so this branch can also give slow motion, not
                    // only time.
                    return (GameUtil.randomInt(100) % 2 == 0 ? 600 : 800) + type;
                }

                case 38:
                case 39: {
                    return (GameUtil.randomInt(100) % 2 == 0 ? 600 : 800) + type;
                }

                case 44:
                case 45: {
                    return (GameUtil.randomInt(100) % 2 == 0 ? 600 : 800) + type;
                }

                default: {
                    Log.debug("getLevelBonus() - out2");
                    return type + 600;
                }
            }
        }
        // A bomb when the first draw is divisible by 3. Otherwise slow motion when a new draw is
        // divisible by 5. Otherwise time.
        if(GameUtil.randomInt(100) % 3 == 0) {
            return type + 700;
        }
        if(GameUtil.randomInt(100) % 5 == 0) {
            return type + 800;
        }
        Log.debug("getLevelBonus() - out2");
        return type + 600;
    }

    /**
     * @return нижний занятый ряд или -1, если поле пустое
     */
    final int topFilledRow() {
        // найти первый занятый ряд, начиная снизу
        for(int lastRow = (rows - 1); lastRow >= 0; lastRow--) {
            // Rows are scanned from the bottom, so the result is the lowest occupied row. For
            // example, if only rows 0..4 hold perls, it returns 4.
            for(int col = 0; col < cols; col++) {
                if(cells[lastRow][col] != Level.EMPTY) {
                    return lastRow;
                }
            }
        }
        return -1;
    }

    /**
     * @return total
     * Количество шариков в указанной колонке
     */
    private int getPerlsInCol(int column) {
        // Counts occupied cells in one column. Mode-4 shifting uses it to see whether an edge
        // column has been reached.
        Log.debug("getPerlsInCol() - in");
        int total = 0;
        for(int row = 0; row < rows; row++) {
            if(cells[row][column] != Level.EMPTY) {
                total++;
            }
        }
        Log.debug("getPerlsInCol() - out " + total);
        return total;
    }

    /**
     * Определить необходимость красных предупреждений
     * отображающих границу стального контейнера
     */
    final void updateDangerFlags() {
        // Mode 3 works on the queue. nearDanger is set while the slot cols places before the end
        // is occupied. needsCheck is set once the last slot is occupied and is never cleared here.
        if(mode == 3) {
            // очередь близка к концу или уже дошла до него
            nearDanger = (perlQueue[perlQueue.length - 1 - cols] != Level.EMPTY);
            needsCheck = needsCheck || (perlQueue[perlQueue.length - 1] != Level.EMPTY);
        } else if(mode == 5) {
            // Mode 5 measures the gap between the container bottom and the bottom of the lowest
            // occupied row. With topMargin = gridTop = 32, rowHeight 20 and 12 rows, toTop is 272.
            // A lowest row of 9 gives toRow 232 and toBar 40, which is under 2 * 24 for 24-pixel
            // perls, so the warning shows.
            int lastRow = topFilledRow();
            int toTop = topMargin + (rowHeight * rows);
            int toRow = gridTop + (rowHeight * (lastRow + 1));
            int toBar = toTop - toRow;
            nearDanger = (toBar < 2 * GameAssets.perlsWidth); // два уровня над полосами контейнера
            // A gap of zero or less means the perls have crossed the container bottom.
            needsCheck = needsCheck || toBar <= 0; // вышли за границы контейнера
        } else {
            // In the other modes, the warning shows whenever the row just above the bottom row
            // holds any perl.
            for(int col = (cols - 1); col >= 0; col--) {
                if(cells[rows - 2][col] != Level.EMPTY) {
                    nearDanger = true;
                    return;
                }
            }
            nearDanger = false;
        }
    }

    /**
     * Обновить данные о содержимом поля
     */
    final void refreshPerlState() {
        Log.debug("updatePerlsInGameArray() - in");
        // бомбы
        bombCount = 0;
        matchedCount = 0;
        IntList.clear(availableTypes);

        // In the grid modes, distinct base colours below 7 go into availableTypes and count toward
        // matchedCount. Base types 8 and 9 count as blocks. Blocks whose base is a colour (such as
        // 203) count as that colour.
        if(mode == 1 || mode == 4 || mode == 5) {
            for(int row = (rows - 1); row >= 0; row--) {
                for(int col = 0; col < cols; col++) {
                    int type = typeOf(row, col);
                    if(type != Level.EMPTY) { // шарик есть на поле и ещё не удалён
                        if(type < 7) {
                            matchedCount++;
                            if(!IntList.contains(availableTypes, type)) {
                                IntList.add(availableTypes, type);
                            }
                        } else if(type == 8 || type == 9) {
                            bombCount++;
                        }
                    }
                }
            }
        }
        // In the queue mode, availableTypes comes from the queue, so shots only use colours that
        // are still queued.
        if(mode == 3) { // zuma
            for(int i = perlQueue.length - 1; i >= 0; i--) {
                int type = perlQueue[i];
                if(type != Level.EMPTY) {
                    if(type < 7) {
                        if(!IntList.contains(availableTypes, type)) {
                            IntList.add(availableTypes, type);
                        }
                    }
                }
            }
        }
        // подсчитать количество шаров
        int left = 0;
        for(int y = 0; y < rows; y++) {
            for(int x = 0; x < cols; x++) {
                if(cells[y][x] != Level.EMPTY && typeOf(y,x) < 7) {
                    left++;
                }
            }
        }
        //
        if(bonusMode) {
            // Clearing the grid in a grid mode (not 6 or 3), without overflow, plays the win
            // effect and adds a 100-point bonus, shown at the last pop position.
            if(left == 0 && !needsCheck && mode != 6 && mode != 3) {
                // победа
                GameMidlet.gameScreen.addSpriteEffect(0, 0, GameAssets.slbSprite);
                BubbleCanvas.media.playSoundEffect(2, 6, 10);
                Level.figureState[BubbleCanvas.progress.levelIndex] = 1;
                GameConfig.figureJumpTimers[BubbleCanvas.progress.levelIndex] = 100;
                // отображаем бонусные очки
                BubbleCanvas.progress.player.addScore(100);
                // текст
                GameMidlet.gameScreen.addFloatingNumber(popX, popY, 100);
            }
        } else {
            if(left == 0 && Level.getLevelGroup(level) == 0 && !needsCheck && mode != 6) {
                BubbleCanvas.progress.unlockAchievement(9);
            }
        }
        // perlCount feeds prepareNextPerl and other readers.
        perlCount = left;
        //
        Log.debug("iaPerlsInGame contains " + IntList.size(availableTypes));
        Log.debug("updatePerlsInGameArray() - out");
    }

    /**
     * Сбросить счётчик для размещения случайного шарика
     */
    final void resetBonusCountdown() {
        // Between 6 and 6 + 3 shots pass before prepareNextPerl offers its next bonus.
        nextBonusIn = 6 + GameUtil.randomInt(4);
    }

    /**
     * Сменить тип шариков внутри шариков (500..599) на случайный из доступных
     */
    private void randomizeBonusCells() {
        // Overlay cells in the 500s get a new colour from availableTypes each time a shot is
        // prepared. prepareNextPerl only reaches this when availableTypes is not empty. The queue
        // mode has no such cells.
        if(mode == 3) { // zuma
            return;
        }
        for(int y = 0; y < rows; y++)  {
            for(int x = 0; x < cols; x++) {
                int cellty = cells[y][x];
                if(cellty >= 500 && cellty < 600) {
                    // шарик внутри шарика
                    cells[y][x] = 500 + IntList.get(availableTypes, GameUtil.randomInt(IntList.size(availableTypes)));
                    // создать эффект хаотичного появления шариков
                    BubbleCanvas.bubbles.addSplash(gridLeft + getShiftOffset(x) + x * cellWidth, gridTop + getVerticalOffset(x) + y * rowHeight + halfRowHeight);
                    BubbleCanvas.bubbles.addSplash(gridLeft + getShiftOffset(x) + x * cellWidth, gridTop + getVerticalOffset(x) + y * rowHeight + halfRowHeight);
                }
            }
        }
    }

    /**
     * Once a pop has removed colours, swaps the prepared shot, and the player's loaded perl, for a
     * colour still present. Specials above 6 are kept, and the loaded perl is left alone while a
     * shot is in flight (shotState not 0).
     */
    final void pickNextTypes() {
        if(IntList.size(availableTypes) == 0) {
            return;
        }
        if(nextPerl > 6) {
            return;
        }
        if(!IntList.contains(availableTypes, nextPerl)) {
            nextPerl = IntList.get(availableTypes, GameUtil.randomInt(IntList.size(availableTypes)));
        }
        if(BubbleCanvas.progress.player.currentPerl == Level.EMPTY) {
            return;
        }
        if(BubbleCanvas.progress.player.shotState != 0) {
            return;
        }
        if(BubbleCanvas.progress.player.currentPerl > 6) {
            return;
        }
        if(!IntList.contains(availableTypes, BubbleCanvas.progress.player.currentPerl)) {
            BubbleCanvas.progress.player.currentPerl = IntList.get(availableTypes, GameUtil.randomInt(IntList.size(availableTypes)));
        }
    }

    /**
     * @param g
     * @param drawX
     * @param drawY
     * Нарисовать шарик на поле
     */
    final void drawStackedPerl(Graphics g, int drawX, int drawY) {
        // animFrame cycles 0..11, so shifting it right by 2 gives frames 0, 1 and 2, each held for
        // four update ticks.
        GameAssets.inkSprite.setFrame(animFrame >> 2);
        GameAssets.inkSprite.setPosition(drawX, drawY);
        GameAssets.inkSprite.paint(g);
    }

    /**
     * @param g
     * @param drawX
     * @param drawY
     * Нарисовать следующий шарик
     */
    final void drawQueuedPerl(Graphics g, int drawX, int drawY) {
        GameAssets.electricSprite.setFrame(animFrame >> 2);
        GameAssets.electricSprite.setPosition(drawX, drawY);
        GameAssets.electricSprite.paint(g);
    }

    /**
     * Advanced once per update and wrapped after 11. The two draw helpers above use it to pick
     * their frame.
     */
    private int animFrame = 0;

    /**
     * Выбрать следующий шарик
     */
    final void prepareNextPerl() {
        Log.debug("Perls.prepareNextPerl() - in");
        // Refreshes the field state first, because every choice below depends on availableTypes,
        // bombCount and matchedCount.
        refreshPerlState();
        // если блоков не меньше, чем обычных шариков, выдать бомбу
        if(bombCount > 0 && bombCount >= matchedCount && Level.unlockFlags[2] == 0) {
            nextPerl = 14;
            needsRedraw = true;
            return;
        }

        // With no colours left on the field, any colour from 0 to 6 may come up.
        if(IntList.size(availableTypes) == 0) {
            nextPerl = GameUtil.randomInt(7);
            needsRedraw = true;
            return;
        }
        int iRandomIndex = GameUtil.randomInt(IntList.size(availableTypes));
        nextPerl = IntList.get(availableTypes, iRandomIndex);
        Log.debug("iPreparedPerl => " + nextPerl);

        // The queue mode with bonusMode skips bonus shots altogether. It only refreshes the
        // overlay colours.
        if(bonusMode && (mode == 3)) {
            needsRedraw = true;
            randomizeBonusCells();
            return;
        } else {
            // nextBonusIn counts prepared shots down. At zero it is reset, and a bonus is chosen
            // either from bonusMode and stage or from the level number.
            if(nextBonusIn > 0) {
                nextBonusIn--;
            } else {
                resetBonusCountdown();
                int bonusPerl = Level.EMPTY;
                // для каждого уровня свой бонус
                if(bonusMode) {
                    int rand = GameUtil.randomInt(200);
                    // Past stage 5, a draw divisible by 3 gives a bomb (14). Every other case
                    // gives the multicolour perl (11).
                    bonusPerl = BubbleCanvas.progress.stage > 5 && rand % 3 == 0 ? 14 : 11;
                } else {
                    switch (level) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4: {
                            break;
                        }

                        case 5:
                        case 6:
                        case 7:
                        case 8: {
                            bonusPerl = 11;
                            break;
                        }

                        case 9:
                        case 14:
                        case 80: {
                            // randomInt(300) / 100 splits the draw into three buckets, 0, 1 and 2,
                            // so each bucket covers a hundred values.
                            switch (GameUtil.randomInt(300) / 100) {
                                case 1: {
                                    bonusPerl = 14;
                                    break;
                                }

                                case 2: {
                                    bonusPerl = Level.EMPTY;
                                    break;
                                }

                                default: {
                                    bonusPerl = 11;
                                    break;
                                }
                            }
                            break;
                        }

                        case 10:
                        case 11:
                        case 12:
                        case 13: {
                            //
                            bonusPerl = (GameUtil.randomInt(100) % 2 == 0) ? 11 : Level.EMPTY;
                            break;
                        }

                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 33:
                        case 34:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44: {
                            int r = GameUtil.randomInt(100);
                            if(r % 2 == 0) {
                                //
                                bonusPerl = (GameUtil.randomInt(100) % 2 == 0) ? 11 : 600 + IntList.get(availableTypes, GameUtil.randomInt(IntList.size(availableTypes)));
                            } else {
                                bonusPerl = Level.EMPTY;
                            }
                            break;
                        }

                        case 35: {
                            int r = GameUtil.randomInt(100);
                            if(r % 2 == 0) {
                                bonusPerl = 15;
                            } else {
                                bonusPerl = Level.EMPTY;
                            }
                            break;
                        }

                        case 36:
                        case 37: {
                            switch (GameUtil.randomInt(300) / 100) {
                                case 1: {
                                    bonusPerl = 15;
                                    break;
                                }

                                case 2: {
                                    bonusPerl = 600 + IntList.get(availableTypes, GameUtil.randomInt(IntList.size(availableTypes)));
                                    break;
                                }

                                default: {
                                    bonusPerl = 11;
                                    break;
                                }
                            }
                            break;
                        }

                        default: {
                            Log.debug("level " + level + " -> Perls.getBonusPerlType() not defined");
                            break;
                        }
                    }
                }
                Log.debug("bonusPerl = " + bonusPerl);
                // An EMPTY choice means no bonus this time, and the plain colour chosen above is
                // kept.
                if(bonusPerl != Level.EMPTY) {
                    nextPerl = bonusPerl;
                }
            }
        }
        needsRedraw = true;
        // проверить на необходимость появления бонусных шариков
        randomizeBonusCells();
        Log.debug("Perls.prepareNextPerl() - out");
    }

    final int calcComboTime() {
        // comboCount is clamped to 10 before the bonus term is computed, so every combo of ten or
        // more gets the same timer above the 2500 base.
        return 2500 + GameConfig.scaleByRatio(10 - (comboCount < 10 ? comboCount : 10), 10, 2500);
    }

    /**
     * Прибавить счёт комбо-цепочки
     */
    final void advanceCombo() {
        // The timer is computed before the increment, so a longer-running combo gets a shorter
        // window for its next step.
        comboTimer = calcComboTime();
        comboCount++;
        if(comboCount == 15) {
            BubbleCanvas.progress.unlockAchievement(1);
        }
    }

    final void incrementStreak() {
        // Counts pops in a row. placePerl resets it after a miss, and damageCell resets it after a
        // block hit.
        popStreak++;
    }

    int growAmount;

    /**
     * Разместить шарик на поле
     */
    final boolean placePerl(int x, int y, int prvX, int prvY, int type) {
        // x is the row and y the column of the target cell. prvX and prvY are the row and column
        // of the cell used as the reference for area damage, type 902 and undoing a failed
        // multicolour shot.
        Log.debug("placePerl " + x + ", " + y + ", " + prvX + ", " + prvY);
        bombCell = Level.EMPTY;
        // With effects on, the reference cell and its neighbours are damaged first, to depth 4 for
        // type 15 and depth 3 otherwise. That scratch stack is then discarded. Type 15 does
        // nothing more and returns false.
        if(hasEffects) {
            damageArea(stackCells, prvX, prvY, type, (type == 15 ? 4 : 3));
            IntList.clear(stackCells);
            stackSize = 0;
            if(type == 15) {
                return false; // return
            }
        }
        // сброс состояния
        IntList.clear(stackCells);
        // Every path below must leave stackCells either empty or holding the cells to pop. Only
        // the queue-shift code in dropPerl and paint change it afterwards.
        cells[x][y] = type;
        updateDangerFlags();
        // The multicolour perl takes on each existing neighbour's colour in turn, floods from that
        // neighbour, and keeps any group of three or more. Neighbours already in the stack are
        // skipped, so no group is added twice.
        if(type == 11) {
            BubbleCanvas.bubbles.addSplash(gridLeft + y * cellWidth + halfCellWidth, gridTop + x * rowHeight + halfRowHeight);
            // шарик 11 поочерёдно принимает цвет каждого соседа
            // и добавляет в стэк найденные группы от трёх шариков
            int[] stack = stackCells;
            int c   = y;
            int row = x;

            IntList.clear(floodSet);
            if(row > 0) {
                cells[row][c] = typeOf(row - 1, c);
                if(!isMarked(stack, row - 1, c)) {
                    floodSameType(floodSet, row - 1, c);
                    if(IntList.size(floodSet) >= 3) {
                        IntList.addAll(stack, floodSet);
                    }
                    IntList.clear(floodSet);
                }

                // In even rows the diagonal neighbours sit at col - 1, and in odd rows at col + 1.
                // floodFill, floodSameType, explodeCell and damageArea all use the same offset
                // rule.
                if(row % 2 == 0) {
                    if(c > 0) {
                        cells[row][c] = typeOf(row - 1, c - 1);
                        if(!isMarked(stack, row - 1, c - 1)) {
                            floodSameType(floodSet, row - 1, c - 1);
                            if(IntList.size(floodSet) >= 3) {
                                IntList.addAll(stack, floodSet);
                            }
                            IntList.clear(floodSet);
                        }
                    }
                } else {
                    if(c  < cols - 1) {
                        cells[row][c] = typeOf(row - 1, c + 1);
                        if(!isMarked(stack, row - 1, c + 1)) {
                            floodSameType(floodSet, row - 1, c + 1);
                            if(IntList.size(floodSet) >= 3) {
                                IntList.addAll(stack, floodSet);
                            }
                            IntList.clear(floodSet);
                        }
                    }
                }
            }

            if(row < rows - 1) {
                cells[row][c] = typeOf(row + 1, c);
                if(!isMarked(stack, row + 1, c)) {
                    floodSameType(floodSet, row + 1, c);
                    if(IntList.size(floodSet) >= 3) {
                        IntList.addAll(stack, floodSet);
                    }
                    IntList.clear(floodSet);
                }

                if(row % 2 == 0) {
                    if(c > 0) {
                        cells[row][c] = typeOf(row + 1, c - 1);
                        if(!isMarked(stack, row + 1, c - 1)) {
                            floodSameType(floodSet, row + 1, c - 1);
                            if(IntList.size(floodSet) >= 3) {
                                IntList.addAll(stack, floodSet);
                            }
                            IntList.clear(floodSet);
                        }
                    }
                } else {
                    if(c < cols - 1) {
                        cells[row][c] = typeOf(row + 1, c + 1);
                        if(!isMarked(stack, row + 1, c + 1)) {
                            floodSameType(floodSet, row + 1, c + 1);
                            if(IntList.size(floodSet) >= 3) {
                                IntList.addAll(stack, floodSet);
                            }
                            IntList.clear(floodSet);
                        }
                    }
                }
            }

            if(c > 0) {
                cells[row][c] = typeOf(row, c - 1);
                if(!isMarked(stack, row, c - 1)) {
                    floodSameType(floodSet, row, c - 1);
                    if(IntList.size(floodSet) >= 3) {
                        IntList.addAll(stack, floodSet);
                    }
                    IntList.clear(floodSet);
                }
            }

            if(c < cols - 1) {
                cells[row][c] = typeOf(row, c + 1);
                if(!isMarked(stack, row, c + 1)) {
                    floodSameType(floodSet, row, c + 1);
                    if(IntList.size(floodSet) >= 3) {
                        IntList.addAll(stack, floodSet);
                    }
                    IntList.clear(floodSet);
                }
            }
        } else if(type == 14) {
            // взрыв шарика
            if(bombHits < 30) {
                bombHits++;
                if(bombHits == 30) {
                    BubbleCanvas.progress.unlockAchievement(6);
                }
            }
            // Records the flat index of the placed bomb, so explodeCell can tell this bomb apart
            // from a bomb overlay it reaches.
            bombCell = (x * cols) + y;
            // Depth 4 reaches the cell itself plus three rings of neighbours, since each ring
            // lowers ttl by one and ttl 0 stops.
            explodeCell(stackCells, x, y, 4);
        } else if(type == 902) {
            // удалить
            cells[x][lastHitCol] = Level.EMPTY;
            // Type 902 clears one cell and then collects every cell on the grid that shares the
            // reference cell's base colour.
            markSameType(prvX, prvY);
        } else {
            floodSameType(stackCells, x, y);
        }
        //
        stackSize = IntList.size(stackCells);
        Log.debug("iStackedPerlsCount = " + stackSize);
        // Fewer than three cells means no pop. A multicolour perl turns into the reference cell's
        // colour instead. A plain miss breaks the streak. Bombs always go on, even with a short
        // stack.
        if(stackSize < 3 && type != 14) {
            if(type == 11) {
                cells[x][y] = typeOf(prvX, prvY);
            } else {
                popStreak = 0;
            }
            stackSize = 0;
            IntList.clear(stackCells);
            needsRedraw = true;
            return true;
        }
        // комбо
        if(BubbleCanvas.progress.player.chain >= 2) {
            BubbleCanvas.progress.unlockAchievement(7);
        }
        // призы, которые можно взять
        boolean bTime = false;
        boolean bBomb = false;
        boolean bSlowMotion = false;
        int lastX = 0, lastY = 0;
        // Any popped overlay turns on its prize. Scanning runs from the end of the stack to the
        // start, so lastX and lastY end on the first entry, which is where a bomb overlay
        // explodes.
        for(int c = stackSize - 1; c >= 0; c--) {
            if(stackCells[c] != IntList.FREE) {
                int iTy = cells[ stackCells[c] / cols ][ stackCells[c] % cols ];
                bTime = bTime == false ? (iTy >= 600 && iTy < 700) : bTime;
                bBomb = bBomb == false ? (iTy >= 700 && iTy < 800) : bBomb;
                bSlowMotion = bSlowMotion == false ? (iTy >= 800 && iTy < 900) : bSlowMotion;
                lastX = stackCells[c] / cols;
                lastY = stackCells[c] % cols;
            }
        }
        // взрываем кругом бомбы
        if(bBomb) {
            IntList.clear(floodSet);
            explodeCell(floodSet, lastX, lastY, 4);
            IntList.union(stackCells, floodSet);
            stackSize = IntList.size(stackCells);
        }
        // прибавить время?
        if(bTime) {
            BubbleCanvas.progress.player.timeLeft += 10;
        }
        // включить слоумо?
        if(bSlowMotion) {
            BubbleCanvas.progress.slowMotionTime = 15000;
        }
        // Adding 1000 tags each entry with animation step 2 as paint reads it: 1037 decodes as
        // step 2 and cell 37. paint then counts the step down before clearing the cell.
        for(int c = stackSize - 1; c >= 0; c--) {
            if(stackCells[c] != IntList.FREE) stackCells[c] += 1000;
        }
        poppedCount = stackSize;
        // advance combo score
        this.advanceCombo();
        this.incrementStreak();
        // draw milestones
        if(comboCount == 3) {
            GameMidlet.gameScreen.addSpriteEffect(0, 0, GameAssets.slnSprite);
            BubbleCanvas.media.playSoundEffect(2, 4, 10);
            Level.figureState[BubbleCanvas.progress.levelIndex] = 1;
            GameConfig.figureJumpTimers[BubbleCanvas.progress.levelIndex] = 100;
        }
        if(comboCount == 6) {
            GameMidlet.gameScreen.addSpriteEffect(0, 0, GameAssets.slpSprite);
            BubbleCanvas.media.playSoundEffect(2, 5, 10);
            Level.figureState[BubbleCanvas.progress.levelIndex] = 1;
            GameConfig.figureJumpTimers[BubbleCanvas.progress.levelIndex] = 100;
        }
        if(comboCount == 10) {
            GameMidlet.gameScreen.addSpriteEffect(0, 0, GameAssets.slbSprite);
            BubbleCanvas.media.playSoundEffect(2, 6, 10);
            Level.figureState[BubbleCanvas.progress.levelIndex] = 1;
            GameConfig.figureJumpTimers[BubbleCanvas.progress.levelIndex] = 100;
        }
        return true;
    }

    /**
     * shiftCount counts queue insertions and, in mode 3, is the slot that update checks for a gap.
     * dropTimer is in milliseconds. shiftInterval and shiftTimer are in update ticks.
     */
    int
    shiftCount,
    dropTimer, shiftInterval, shiftTimer;

    /**
     * Horizontal pixel offset for drawing. Mode 4 slides by the share of the shift interval that
     * has passed, in the shift direction. Mode 3 pulls odd rows left by half a cell, then adds a
     * slide that grows as dropDelay counts down from 65.
     */
    final int getShiftOffset(int row) {
        if(mode == 1 || mode == 5) {
            return 0;
        } else if(mode == 4) {
            return GameConfig.scaleByRatio(shiftTimer, shiftInterval, cellWidth) * shiftDir;
        } else if(mode == 3) {
            return (-(row % 2) * halfCellWidth) + (GameConfig.scaleByRatio(65 - dropDelay, 65, cellWidth));
        }
        return 0;
    }

    /**
     * Per-column bounce heights. dropPerl sets them, and paint decreases each column's value once
     * for every row it draws.
     */
    int bounceTimers[] = null;

    /**
     * Only modes 1 and 5 lift a column by its bounce height. The other modes draw it flat.
     */
    private int getVerticalOffset(int column) {
        if(mode == 1 || mode == 5) {
            return -bounceTimers[column];
        }
        return 0;
    }

    /**
     * Нанести урон блоку с указанными номерами ряда и колонки
     */
    final void damageCell(int row, int column, int shiftOffset) {
        // One hit removes 100. Debris uses the rock sprite when the new value ends in 8. When the
        // value falls below 100, the block is removed, and needsSweep asks update to drop any
        // perls that were held up by it.
        int newValue = cells[row][column] - 100;
        cells[row][column] = newValue;
        BubbleCanvas.bubbles.addDebris(column * cellWidth + (shiftOffset >> 4), row * cellWidth + gridTop, newValue % 100 == 8 ? GameAssets.pcsrSprite : GameAssets.pcssSprite);
        if(cells[row][column] < 100) {
            cells[row][column] = Level.EMPTY;
            bombCount--;
            // проверить возможную ещё одну группу
            needsSweep = true;
            BubbleCanvas.progress.perlsLeft--;
            BubbleCanvas.progress.fieldChanged = true;
        }
        popStreak = 0;
        BubbleCanvas.bubbles.addSplash(BubbleCanvas.progress.player.posX, BubbleCanvas.progress.player.posY);
    }

    /**
     * Bomb shots placed so far, counted up to 30. The thirtieth unlocks an achievement, and
     * counting then stops.
     */
    private int bombHits = 0;

    /**
     * Собрать в стэк цепочку одинаковых шариков очереди, начиная с указанного индекса
     */
    final void addToStack(int cellIndex) {
        // Collects the run of matching colours in the queue around cellIndex. A run shorter than
        // three is discarded without popping.
        IntList.clear(stackCells);
        markRun(stackCells, cellIndex);
        stackSize = IntList.size(stackCells);
        if(stackSize < 3) {
            stackSize = 0;
            IntList.clear(stackCells);
            needsRedraw = true;
            return;
        }
        comboCount++;
        // Same step-2 tag as placePerl, so paint animates queue pops the same way. The indices
        // here are queue slots, not grid cells.
        for(int c = stackSize - 1; c >= 0; c--) {
            if(stackCells[c] != IntList.FREE) {
                stackCells[c] += 1000;
            }
        }
        poppedCount = stackSize;
        needsRedraw = true;
    }

    /**
     * Frame counter, 0..15, for the falling-glass animation. paint uses it as a downward pixel
     * offset and scores on frame 15.
     */
    int flashTimer = 0;

    /**
     * Найти и сбросить группы шариков, не связанные с верхним рядом
     */
    final void resolveMatches() {
        // floodSet starts as the set of occupied cells. Each floodFill call removes one connected
        // group from it, whatever the colours, and the loop ends when no cells are left.
        IntList.clear(floodSet);
        for(int row = 0; row < rows; row++) {
            for(int col = 0; col < cols; col++) {
                if(cells[row][col] != Level.EMPTY) {
                    IntList.add(floodSet, row * cols + col);
                }
            }
        }
        flashTimer = 0;
        IntList.clear(explodeList);
        do {
            // Walks the list's full capacity and skips free slots, so the set can shrink during
            // the loop.
            int setLength = floodSet.length;
            for(int i = 0; i < setLength; i++) {
                if(floodSet[i] == IntList.FREE) continue;
                IntList.clear(floodPath);
                floodFill(floodSet[i]);
                int pathSize = IntList.size(floodPath);
                boolean
                onTop      = false,
                isBlocked  = false,
                isSpecial  = typeAtIndex( IntList.get(floodPath, 0) ) >= 7 && bombMode ? true : false;
                // Scanning stops as soon as a cell in row 0 or a blocked cell is found. Any flat
                // index below cols lies in row 0, which holds the group up.
                for(int j = 0; j < pathSize && onTop == false && isBlocked == false; j++) {
                    int c = IntList.get(floodPath, j);
                    if(c < cols) onTop = true;
                    // если хотя бы 1 шарик в пути не особый,
                    // то все шарики их группы не относятся к особым
                    if(isSpecial && typeAtIndex(c) < 7) {
                        isSpecial = false;
                    }
                    if(isBlocked) {
                        continue;
                    }
                    // шарик заблокирован, если под ним есть особый шарик (тип >= 7)
                    boolean blocked;
                    int column = c % cols;
                    int row    = c / cols;
                    // In bombMode, a special (base 7 or higher) directly below, or below on the
                    // diagonal, props up the whole group.
                    if(bombMode && row < rows - 1) {
                        if(typeOf(row + 1, column) >= 7) {
                            blocked = true;
                        } else if(row % 2 == 0) {
                            if(column > 0 && typeOf(row + 1, column - 1) >= 7) {
                                blocked = true;
                            } else {
                                blocked = false;
                            }
                        } else {
                            if(column < cols - 1 && typeOf(row + 1, column + 1) >= 7) {
                                blocked = true;
                            } else {
                                blocked = false;
                            }
                        }
                    } else {
                        blocked = false;
                    }
                    if(blocked) {
                        isBlocked = true;
                    }
                }
                // если ни один шарик не на самом верху
                // и путь не заблокирован, то весь путь сбросить
                if(onTop == false && isBlocked == false || isSpecial && !onTop) {
                    // добавить шарики из пути в список взрываемых
                    for(int j = 0; j < pathSize; j++) {
                        int c = IntList.get(floodPath, j);
                        IntList.add(explodeList, c);
                    }
                }
                IntList.clear(floodPath);
            }
        } while(IntList.size(floodSet) > 0);
        // взрыв найденных кандидатов
        if(IntList.size(explodeList) > 0) {
            //
            int
            explodeCount = IntList.size(explodeList);
            // Dropping twenty or more perls at once unlocks an achievement.
            if(explodeCount >= 20) {
                BubbleCanvas.progress.unlockAchievement(3);
            }
            for(int i = 0; i < explodeCount; i++) {
                int c = IntList.get(explodeList, i);
                int row = c / cols;
                int column = c % cols;
                cells[row][column] = Level.EMPTY;
            }
            updateDangerFlags();
        }
        needsSweep  = false;
        needsRedraw = true;
    }

    /**
     * [вспомогательный метод]
     */
    private void floodFill(int curr) {
        // Moves one index from floodSet into floodPath, then recurses into neighbours that are
        // still in floodSet. The recursion depth can reach the size of the group.
        IntList.put(floodPath, curr);
        IntList.remove(floodSet, curr);
        int cX   = curr % cols;
        int cY = curr / cols;
        if(cX > 0) {
            int left = cY * cols + (cX - 1);

            if(IntList.contains(floodSet, left)) {
                floodFill(left);
            }
        }
        if(cX < cols - 1) {
            int right = cY * cols + (cX + 1);

            if(IntList.contains(floodSet, right)) {
                floodFill(right);
            }
        }
        // верхний блок
        if(cY > 0) {
            int top = cY - 1;
            if(cY % 2 == 0) {
                // left top
                if(cX > 0) {
                    int leftTop = top * cols + (cX - 1);

                    if(IntList.contains(floodSet, leftTop)) {
                        floodFill(leftTop);
                    }
                }
            } else {
                // right top
                if(cX < cols - 1) {
                    int rightTop = top * cols + (cX + 1);

                    if(IntList.contains(floodSet, rightTop)) {
                        floodFill(rightTop);
                    }
                }
            }
        }
        // нижний блок
        if(cY < rows - 1) {
            int bottom = cY + 1;
            if(cY % 2 == 0) {
                // left bottom
                if(cX > 0) {
                    int bottomLeft = bottom * cols + (cX - 1);

                    if(IntList.contains(floodSet, bottomLeft)) {
                        floodFill(bottomLeft);
                    }
                }
            } else {
                // right bottom
                if(cX < cols - 1) {
                    int bottomRight = bottom * cols + (cX + 1);

                    if(IntList.contains(floodSet, bottomRight)) {
                        floodFill(bottomRight);
                    }
                }
            }
            // низ
            int lowest = bottom * cols + cX;

            if(IntList.contains(floodSet, lowest)) {
                floodFill(lowest);
            }
        }
    }

    private int typeAtIndex(int index) {
        int row    = index / cols;
        int column = index % cols;
        return typeOf(row, column);
    }

    private boolean isMarked(int[] arr, int row, int col) {
        return IntList.contains(arr, row * cols + col);
    }

    /**
     * Unpacks any cell value to its base type. Values 100..900 keep their last two digits (308
     * gives 8, 603 gives 3). Values of 1000 or more are stone perls, stored as (colour + 1) * 1000
     * + progress, so 4650 gives 3. Any other value is returned unchanged.
     */
    static int baseType(int cellValue) {
        if(cellValue >= 100 && cellValue <= 900) {
            return cellValue % 100;
        }
        if(cellValue >= 1000) {
            return cellValue / 1000 - 1;
        }
        return cellValue;
    }

    private int typeOf(int row, int col) {
        return baseType(cells[row][col]);
    }

    /**
     * Рекурсивно найти соседние шарики одного типа
     * [вспомогательный метод]
     */
    private void floodSameType(int stack[], int x, int y) {
        // список для хранения индексов
        int type = typeOf(x, y);
        // Depth-first search over the six hex neighbours of the same base type. Blocks and overlay
        // cells match by base colour, so a 203 block joins a colour-3 group. isMarked stops cells
        // from being revisited.
        if(type == Level.EMPTY) return;
        IntList.put(stack, (x * cols) + y);

        if(x > 0) {
            if( typeOf(x - 1, y) == type
                    && !isMarked(stack, x - 1, y)) {
                floodSameType(stack, x - 1, y);
            }
            if(x % 2 == 0) {
                if(y > 0 && typeOf(x - 1, y - 1) == type
                        && !isMarked(stack, x - 1, y - 1)) {
                    floodSameType(stack, x - 1, y - 1);
                }
            } else {
                if(y < cols - 1 && typeOf(x - 1, y + 1) == type
                        && !isMarked(stack, x - 1, y + 1)) {
                    floodSameType(stack, x - 1, y + 1);
                }
            }
        }
        if(x < rows - 1) {
            if(typeOf(x + 1, y) == type
                    && !isMarked(stack, x + 1, y)) {
                floodSameType(stack, x + 1, y);
            }
            if(x % 2 == 0) {
                if(y > 0 && typeOf(x + 1, y - 1) == type
                        && !isMarked(stack, x + 1, y - 1)) {
                    floodSameType(stack, x + 1, y - 1);
                }
            } else {
                if(y < cols - 1 && typeOf(x + 1, y + 1) == type
                        && !isMarked(stack, x + 1, y + 1)) {
                    floodSameType(stack, x + 1, y + 1);
                }
            }
        }
        if(y > 0 && typeOf(x, y - 1) == type
                && !isMarked(stack, x, y - 1)) {
            floodSameType(stack, x, y - 1);
        }
        if(y < cols - 1 && typeOf(x, y + 1) == type
                && !isMarked(stack, x, y + 1)) {
            floodSameType(stack, x, y + 1);
        }
    }

    /**
     * Взорвать шарик с указанными координатами, если он существует,
     * и соседей на глубину ttl
     */
    private void explodeCell(int stack[], int row, int col, int ttl) {
        // ttl sets the reach: each step to a neighbour lowers it by one, and ttl 0 or an empty
        // cell stops that branch. A cell already in the stack is not entered again, even if a
        // shorter path with more ttl reaches it later.
        if(ttl == 0) {
            return;
        }
        if(cells[row][col] == Level.EMPTY) {
            return;
        }
        int curr = row * cols + col;
        Log.debug("explodePerls [" + row + "][" + col + "] = " + cells[row][col]);
        IntList.put(stack, curr);
        int oldType = cells[row][col];
        // A bomb overlay caught in the blast sets ttl back to 4, so bombs set each other off.
        // Reaching any bomb other than the one just placed unlocks an achievement.
        if(oldType >= 700 && oldType < 800) {
            if(bombCell != Level.EMPTY && bombCell != curr) {
                BubbleCanvas.progress.unlockAchievement(0);
            }
            ttl = 4;
        }
        if(row > 0) {
            if(!isMarked(stack, row - 1, col)) {
                explodeCell(stack, row - 1, col, ttl - 1);
            }
            if(row % 2 == 0) {
                if(col > 0 && !isMarked(stack, row - 1, col - 1)) {
                    explodeCell(stack, row - 1, col - 1, ttl - 1);
                }
            } else {
                if(col < cols - 1 && !isMarked(stack, row - 1, col + 1)) {
                    explodeCell(stack, row - 1, col + 1, ttl - 1);
                }
            }
        }
        if(row < rows - 1) {
            if(!isMarked(stack, row + 1, col)) {
                explodeCell(stack, row + 1, col, ttl - 1);
            }
            if(row % 2 == 0) {
                if(col > 0 && !isMarked(stack, row + 1, col - 1)) {
                    explodeCell(stack, row + 1, col - 1, ttl - 1);
                }
            } else {
                if(col < cols - 1 && !isMarked(stack, row + 1, col + 1)) {
                    explodeCell(stack, row + 1, col + 1, ttl - 1);
                }
            }
        }
        if(col > 0 && !isMarked(stack, row, col - 1)) {
            explodeCell(stack, row, col - 1, ttl - 1);
        }
        if(col < cols - 1 && !isMarked(stack, row, col + 1)) {
            explodeCell(stack, row, col + 1, ttl - 1);
        }

        updateDangerFlags();
    }

    int dropSpeed;

    /**
     * Appends every cell whose base type matches the given cell, across the whole grid. The grid
     * is not searched for connected groups here.
     */
    private void markSameType(int row, int col) {
        int type = typeOf(row, col);
        if(type == Level.EMPTY) return;
        for(int r = 0; r < rows; r++) {
            for(int c = 0; c < cols; c++) {
                int t = typeOf(r, c);
                if(t == type) {
                    IntList.add(stackCells, r * cols + c);
                }
            }
        }
    }

    /**
     * Recursive spread like explodeCell. bombRow and bombCol are written after recursion, so once
     * a top-level call finishes they hold its starting cell, and a later type-15 call on that same
     * cell returns at once.
     */
    private void damageArea(int stack[], int row, int col, int type, int ttl) {
        if(type == 15 && bombRow == row && bombCol == col) {
            return;
        }
        if(ttl == 0) {
            return;
        }
        // Stone perls lose progress: 900 at ttl 2 or more, and 600 at ttl 1. For example, 3700 at
        // ttl 3 drops to 3000, and 3700 at ttl 1 drops to 3100.
        if(cells[row][col] >= 1000) {
            int reduce = 300;
            if(ttl >= 1) {
                reduce += 300;
            }
            if(ttl >= 2) {
                reduce += 300;
            }
            int remaining = (cells[row][col] % 1000) - reduce;
            if(remaining < 0) {
                remaining = 0;
            }
            // уменьшить окаменение шарика
            cells[row][col] = (cells[row][col] / 1000 * 1000) + remaining;
        } else {
            // блоки в зоне поражения получают урон
            if(cells[row][col] >= 100
                    && cells[row][col] < 500
                    && type == 15) {
                damageCell(row, col, getShiftOffset(col));
            }
        }
        if(cells[row][col] != Level.EMPTY) {
            IntList.put(stack, row * cols + col);
        }
        if(row > 0) {
            if(!isMarked(stack, row - 1, col)) {
                damageArea(stack, row - 1, col, type, ttl - 1);
            }
            if(row % 2 == 0) {
                if(col > 0 && !isMarked(stack, row - 1, col - 1)) {
                    damageArea(stack, row - 1, col - 1, type, ttl - 1);
                }
            } else {
                if(col < cols - 1 && !isMarked(stack, row - 1, col + 1)) {
                    damageArea(stack, row - 1, col + 1, type, ttl - 1);
                }
            }
        }
        if(row < rows - 1) {
            if(!isMarked(stack, row + 1, col)) {
                damageArea(stack, row + 1, col, type, ttl - 1);
            }
            if(row % 2 == 0) {
                if(col > 0 && !isMarked(stack, row + 1, col - 1)) {
                    damageArea(stack, row + 1, col - 1, type, ttl - 1);
                }
            } else {
                if(col < cols - 1 && !isMarked(stack, row + 1, col + 1)) {
                    damageArea(stack, row + 1, col + 1, type, ttl - 1);
                }
            }
        }
        if(col > 0 && !isMarked(stack, row, col - 1)) {
            damageArea(stack, row, col - 1, type, ttl - 1);
        }
        if(col < cols - 1 && !isMarked(stack, row, col + 1)) {
            damageArea(stack, row, col + 1, type, ttl - 1);
        }

        bombRow = row;
        bombCol = col;

    }

    /**
     * Пометить индексы последовательности шариков одинаковых цветов
     * [вспомогательный метод]
     */
    private void markRun(int stack[], int index) {
        // Adds the queue slot and spreads left and right while neighbours share its colour, so the
        // stack ends up holding one continuous run.
        int type = perlQueue[index];
        if(type == Level.EMPTY) return;
        IntList.put(stack, index);
        if(index > 0 && perlQueue[index - 1] == type
                && !IntList.contains(stack, index - 1)) {
            markRun(stack, index - 1);
        }
        if(index < perlQueue.length - 1 && perlQueue[index + 1] == type
                && !IntList.contains(stack, index + 1)) {
            markRun(stack, index + 1);
        }
    }

    /**
     * Постепенное окаменение шариков: значение ячейки (тип + 1) * 1000,
     * остаток от 1000 растёт до 900
     */
    private void ageCells() {
        // Each call turns plain perls into stone perls and adds growAmount to those already
        // turning. Progress stops at 900, so with growAmount 50, 3000 goes to 3050 and later stops
        // at 3900.
        int bonusAmount = 0;
        for(int row = 0; row < rows; row++) {
            for(int col = 0; col < cols; col++) {
                if(cells[row][col] == Level.EMPTY) {
                    continue;
                }
                if(cells[row][col] >= 1000) {
                    bonusAmount = cells[row][col] % 1000;
                    if(bonusAmount < 900) {
                        int add = growAmount;
                        if(bonusAmount + growAmount > 900) {
                            add = 900 - bonusAmount;
                        }
                        cells[row][col] += add;
                    }
                } else {
                    // обычный шарик начинает каменеть
                    if(cells[row][col] < 7) {
                        // The colour is stored as (type + 1) * 1000, so colour 0 becomes 1000 and
                        // can still be told apart from plain values.
                        cells[row][col] = (cells[row][col] + 1) * 1000;
                    }
                }
            }
        }
    }

    /**
     * Вставить новый шарик в индекс очереди
     */
    final void insertQueueSlot(int slot) {
        // The queue does not move while a pop stack is pending, because the stack holds slot
        // indices that a shift would throw off.
        if(IntList.size(stackCells) > 0) {
            return;
        }
        // Shifts slots from the end back to slot one place to the right. The last slot is lost,
        // and slot is left EMPTY for the incoming perl.
        for(int i = perlQueue.length - 2; i >= slot; i--) {
            perlQueue[i + 1] = perlQueue[i];
            perlQueue[i] = Level.EMPTY;
        }
        shiftCount++;
    }

    /**
     * Удалить шарик из указанного индекса
     */
    private void removeQueueSlot(int slot) {
        if(IntList.size(stackCells) > 0) {
            return;
        }
        // Shifts everything after slot one place left and leaves the last slot EMPTY, closing the
        // gap at slot.
        for(int i = slot; i < perlQueue.length - 1; i++) {
            perlQueue[i] = perlQueue[i + 1];
            perlQueue[i + 1] = Level.EMPTY;
        }
    }

    /**
     * true - The zuma hole was closed
     * Закрыть дырку в очереди
     */
    private boolean closeGap() {
        if(IntList.size(stackCells) > 0) {
            return false;
        }
        // количество шариков в очереди
        int count = 0;
        for(int i = perlQueue.length - 1; i >= 0; i--) {
            if(perlQueue[i] != Level.EMPTY) {
                count++;
            }
        }
        boolean foundGaps = false;
        // The first empty slot found after any perl, with perls still further on, is closed.
        // Leading empties and trailing empties are left alone. Only one gap is closed per call.
        for(int i = 0; i < perlQueue.length - 1; i++) {
            if(perlQueue[i] != Level.EMPTY) {
                if(foundGaps == false) {
                    foundGaps = true;
                }
                count--;
            } else if(foundGaps == true && count > 0) {
                removeQueueSlot(i);
                holeIndex = i;
                Log.debug("removeZumaHoles() - out(true) " + holeIndex + " -> " + count);
                return true;
            }
        }
        // Once no gaps remain, the run where the last gap closed is checked for a match, which
        // lets closed gaps set off chain pops.
        if(holeIndex != -1) {
            addToStack(holeIndex);
            holeIndex = -1;
        }
        return false;
    }

    // zuma
    int fallSpeedMin = 1;
    /**
     * Base fall speed in mode 6. spawnTopPerl adds randomInt(fallSpeedRange) to it.
     */
    int spawnY = 4;
    int fallSpeedRange = 3;                     // диапазон
    int grav;

    /**
     * Mode 6 uses the first four rows of cells as a table of falling perls, one per column. This
     * method fills the highest free column with a random type, or with type 8 on level 19 or
     * during a bomb rain.
     */
    private void spawnTopPerl() {
        int count   = 0;
                                      // посчитать количество занятых мест
        for(int col = cols - 1; col >= 0; col--) {
            if(cells[0][col] != Level.EMPTY) {
                count++;
            }
        }
        if(count == cols) {
            return;
        }
        // ищем свободное место
        for(int col = cols - 1; col >= 0; col--) {
            if(cells[0][col] == Level.EMPTY) {
                cells[0][col] = GameUtil.randomInt(7);
                if(level == 19) {
                    cells[0][col] = 8;
                }
                if(BubbleCanvas.progress.bombRain) {
                    cells[0][col] = 8;
                }
                // The X is random within the grid margins. The Y starts one to three rows above
                // gridTop and is stored four times larger, so that speeds below one pixel per tick
                // still move the perl.
                cells[1][col] = gridLeft + GameUtil.randomInt(GameConfig.screenWidth - gridLeft * 2); // координаты X
                cells[2][col] = -(gridTop  + ((1 + GameUtil.randomInt(3)) * rowHeight)) << 2; // координаты Y
                cells[3][col] = spawnY + GameUtil.randomInt(fallSpeedRange); // скорость
                break;
            }
        }
    }

    /**
     * Sign of the next column shift in mode 4. It flips when the shift brings perls into the edge
     * column.
     */
    private int shiftDir = 1;
    int bonusTimer;

    /**
     * Обновить состояние поля
     */
    final void update() {
        // Shared tick for the grid modes and mode 6: field overflow, combo expiry, sweeping
        // floating groups and the timed column shift.
        if(mode == 1 || mode == 5 || mode == 4 || mode == 6) {
            // поле переполнено — сбросить все шарики
            if(needsCheck) {
                // все шарики остановились?
                boolean settled = true;
                // Overflow waits until every column has stopped bouncing, then turns each perl
                // into a flying particle with a random sideways speed and clears the field.
                for(int i = cols - 1; i >= 0 && settled; i--) {
                    if(bounceTimers[i] != 0) {
                        settled = false;
                    }
                }
                if(settled) {
                    int l  = cells.length;
                    int dY = gridTop;

                    for(int row = 0; row < l; row++) {
                        int dX = gridLeft - ((row % 2 == 0) ? halfCellWidth : 0);

                        for(int col = 0; col < cols; col++) {
                            checkCollapse: {
                                if(cells[row][col] == Level.EMPTY) break checkCollapse;
                                // запустить улетающий шарик
                                int speedX = GameUtil.randomSigned(4);
                                speedX <<= 2;
                                int index = BubbleCanvas.bubbles.spawn(dX, dY, speedX, -((2 + GameUtil.randomInt(4)) * 5),    0, 2 + GameUtil.randomInt(4), 0, 0);
                                if(index != -1) {
                                    // установить необходимые спрайты и анимацию шарика
                                    BubbleCanvas.bubbles.sprites[index] = GameAssets.perlsSprite;
                                    BubbleCanvas.bubbles.frames[index] = typeOf(row, col);
                                    BubbleCanvas.bubbles.lifetimes[index] = 30 + (GameUtil.randomInt(4) * 10);
                                }
                                // удалить фишку
                                cells[row][col] = Level.EMPTY;
                                BubbleCanvas.progress.perlsLeft--;
                                BubbleCanvas.progress.fieldChanged = true;
                            }
                            // сдвинуть указатель
                            dX += cellWidth;
                        }
                        dY += rowHeight;
                    }
                    nearDanger = false;
                }
            }
            // сброс неактивного комбо
            if(comboTimer > 0) {
                comboTimer -= 30;
                if(comboTimer <= 0) {
                    comboTimer = 0;
                    comboCount = 0;
                }
            }
            // A pending stack marks the field for a sweep, and the sweep only runs after the stack
            // is empty, so floating groups are found on the grid after the pop.
            if(stackSize > 0) {
                needsSweep = true;
            }
            if(needsSweep && stackSize == 0) {
                resolveMatches();
            }
            // сдвиг контейнера
            if(autoFire) {
                if(shiftTimer < shiftInterval) {
                    shiftTimer++;
                } else {
                    // Until matchedCount reaches a third of totalPerls, update returns here, which
                    // also skips mode 3, mode 6, aging and the animFrame advance.
                    if(matchedCount < totalPerls / 3) {
                        return;
                    }
                    resetShiftTimer();
                }
            }
            // Mode 4: пауза для сдвига поля
            if(mode == 4) {
                if(shiftTimer < shiftInterval) {
                    shiftTimer++;
                } else {
                    shiftTimer = 0;
                    // сдвинуть влево
                    if(shiftDir < 0) {
                        shiftOffset--;
                        Log.debug("shiftColsLeft() - in");
                        shift:
                        {
                            for(int x = 1; x < cols; x++) {
                                for(int y = rows - 1; y >= 0; y--) {
                                    cells[y][x - 1] = cells[y][x];
                                    cells[y][x] = Level.EMPTY;
                                }
                            }
                        }
                        Log.debug("shiftColsLeft() - out");
                        boolean leftEdge = (getPerlsInCol(0) == 0);
                        if(!leftEdge) {
                            shiftDir = 1;
                        }
                    } else {
                        shiftOffset++;
                        Log.debug("shiftColsRight() - in");
                        shift:
                        {
                            for(int x = cols - 2; x >= 0; x--) {
                                for(int y = rows - 1; y >= 0; y--) {
                                    Log.debug("" + x + " , " + y);
                                    cells[y][x + 1] = cells[y][x];
                                    cells[y][x] = Level.EMPTY;
                                }
                            }
                        }
                        Log.debug("shiftColsRight() - out");
                        boolean rightEdge = (getPerlsInCol(cols - 1) == 0);
                        if(!rightEdge) {
                            shiftDir = -1;
                        }
                    }
                }
            }
        }
        if(mode == 3) {
            // After overflow the queue keeps advancing: dropDelay is set to 1, so each following
            // insert comes on every second tick.
            if(needsCheck == true) {
                if(dropDelay > 0) {
                    dropDelay--;
                    return;
                }
                dropDelay = 1;
                insertQueueSlot(0);
                return;
            }
            // Closing gaps takes priority. The regular advance runs only once the queue is
            // gapless, and only every 65 ticks.
            if(closeGap() == true) {
                return;
            }
            if(perlQueue[shiftCount] == Level.EMPTY) {
                removeQueueSlot(shiftCount);
            } else {
                if(dropDelay > 0) {
                    dropDelay--;
                    return;
                }
                dropDelay = 65;
                insertQueueSlot(0);
            }
            updateDangerFlags();
        }
        if(mode == 6) {
            if(dropTimer > 0) {
                // dropTimer counts milliseconds down by 30 per tick, and each time it runs out one
                // new perl spawns.
                dropTimer -= 30;
            } else {
                if(bonusMode == false) {
                    dropTimer = 2000;
                } else {
                    dropTimer = dropInterval;
                }
                spawnTopPerl();
            }
            for(int i = cols - 1; i >= 0; i--) {
                if(cells[0][i] == Level.EMPTY) {
                    continue;
                }
                // Y is stored four times larger, so it is shifted right by 2 before being compared
                // with the bottom, set as the screen height less the bottom bar and one row.
                cells[2][i] += cells[3][i]; // движение по оси Y
                int screenHeight = GameConfig.screenHeight - GameAssets.starHeight - rowHeight;

                if((cells[2][i] >> 2) > screenHeight) {
                    cells[0][i] = Level.EMPTY; // удалить.
                    // добавить небольшой всплеск
                    BubbleCanvas.bubbles.addSplash(cells[1][i] + halfCellWidth, (cells[2][i] >> 2) + halfCellWidth);
                    BubbleCanvas.bubbles.addSplash(cells[1][i] + halfCellWidth, (cells[2][i] >> 2) + halfCellWidth);
                    // запросить проверку поля
                    if(level == 19) {
                        needsCheck = true;
                    }
                    if(bonusMode && phase == 2) {
                        needsCheck = true;
                    }
                }
            }
        }
        // Turning to stone advances every tick while effects are on.
        if(hasEffects == true) {
            ageCells();
        }
        // анимация
        if(++animFrame > 11) {
            animFrame = 0;
        }
    }

    /**
     * Points per perl: 1, doubled in bombMode, doubled again for more than six perls, and
     * multiplied by comboCount while the combo timer runs. For example, 8 perls with no bomb and
     * combo 3 give 1 * 2 * 3 = 6. The totalPerls parameter shadows the field.
     */
    final int scoreFor(int totalPerls, boolean bombMode) {
        int baseScore = 1;
        if(bombMode) {
            baseScore = 1 + baseScore;
        }
        boolean bLastBonusPerl = totalPerls > 6;
        if(bLastBonusPerl) {
            baseScore <<= 1;
        }
        boolean bComboMode     = comboTimer > 0;
        if(bComboMode) {
            baseScore *= comboCount;
        }
        return baseScore;
    }

    final void paint(Graphics g) {
        Sprite s = GameAssets.perlsSprite;
        int y = gridTop;
        // Everything below the top bar is drawn inside a clip, so perls sliding above the grid are
        // cut off.
        int barHeight = 1 + GameAssets.sfRowHeight;
        g.setClip(0, barHeight, GameConfig.screenWidth, GameConfig.screenHeight - barHeight);
        // нарисовать уже имеющиеся на поле шарики
        for(int row = 0; row < rows; row++) {
            int shiftOffset = getShiftOffset(row);
            // Even rows start half a cell further left. getShiftOffset adds the per-mode slide to
            // this.
            int x = gridLeft - ((row % 2 == 0) ? halfCellWidth : 0);
            for(int col = 0; col < cols; col++) {
                int cellVal = cells[row][col];
                // вертикальный отскок колонки
                int vOffset = getVerticalOffset(col);
                if(bounceTimers[col] > 0) {
                    bounceTimers[col]--;
                }
                if(cellVal == Level.EMPTY) {
                    x += cellWidth;
                    continue;
                }
                // Stone perls are unpacked to their colour, and their progress is kept for the
                // frozen overlay drawn once it passes 300.
                boolean bPetrified = cellVal >= 1000;
                int petrification = 0;
                if(bPetrified) {
                    petrification = cellVal % 1000;
                    cellVal = cellVal / 1000 - 1;
                }
                boolean bBlock = cellVal >= 100 && cellVal < 500;
                boolean bIce = cellVal >= 500 && cellVal < 600;
                boolean bTime = cellVal >= 600 && cellVal < 700;
                boolean bBomb = cellVal >= 700 && cellVal < 800;
                boolean bSlowMotion = cellVal >= 800 && cellVal < 900;
                if(bBlock) {
                    s = cellVal % 100 == 8 ? GameAssets.rockSprite : GameAssets.shellSprite;
                    // The block frame shows the hits left: 308 draws frame 2, 208 frame 1 and 108
                    // frame 0. The sprite is switched back to perls after drawing.
                    cellVal = cellVal / 100 - 1;
                }
                if(bIce) {
                    cellVal -= 500;
                }
                if(bTime) {
                    cellVal -= 600;
                }
                if(bBomb) {
                    cellVal -= 700;
                }
                if(bSlowMotion) {
                    cellVal -= 800;
                }
                // нарисовать шарик
                s.setPosition(x + shiftOffset, y + vOffset);
                s.setFrame(cellVal);
                s.paint(g);
                if(bPetrified) {
                    if(petrification > 300) {
                        Sprite frozenOverlay = GameAssets.frozenSprite;
                        frozenOverlay.setPosition(x + shiftOffset, y + vOffset);
                        frozenOverlay.setFrame(GameConfig.scaleByRatio(petrification - 300, 600, 4));
                        frozenOverlay.paint(g);
                    }
                }
                // вернуть спрайт шариков после блока
                if(bBlock) {
                    s = GameAssets.perlsSprite;
                }
                if(bIce) {
                    Sprite perlsImage = GameAssets.swSprite;
                    perlsImage.setPosition(
                            x + shiftOffset + GameAssets.pcsrOffsetX,
                            y + vOffset     + GameAssets.pcsrOffsetY);
                    // The overlay animates over frames 0..2, changing every four frames of the
                    // global counter.
                    perlsImage.setFrame(Math.abs((int)(BubbleCanvas.frameCount % 12L) / 4));
                    perlsImage.paint(g);
                }
                if(bBomb) {
                    s.setPosition(x + shiftOffset, y + vOffset);
                    s.setFrame(14);
                    s.paint(g);
                }
                if(bTime) {
                    Sprite perlsImage = GameAssets.ptSprite;
                    perlsImage.setPosition(x + shiftOffset, y + vOffset);
                    perlsImage.setFrame(Math.abs((int)(BubbleCanvas.frameCount % 12L) / 4));
                    perlsImage.paint(g);
                }
                // следующий блок
                x += cellWidth;
            }
            y += rowHeight;
        }
        // нарисовать стэк (пропадающие блоки)
        final int STEP_UNIT = 500;
        // Up to three animation steps are handled per frame, always on the first stack entry. So a
        // step-2 entry goes to 537, then to 37, and pops in the same frame.
        for(int i = 0; i < 3; i++) {
            if(stackSize > 0) {
                Sprite perlsImage = GameAssets.explSprite;
                // первый элемент стэка: шаг анимации * 500 + индекс ячейки
                int iStackedPerl = IntList.get(stackCells, 0);
                int cell = iStackedPerl % STEP_UNIT;
                int step = iStackedPerl / STEP_UNIT;
                int row = cell / cols;
                int x = cell % cols;
                int drawX = gridLeft - ((row % 2 == 0) ? halfCellWidth : 0) + getShiftOffset(row) + x * cellWidth + halfCellWidth;
                int drawY = row * rowHeight + gridTop + halfRowHeight;
                // Step 0 clears the cell, counts the pop and removes the entry. When the last
                // entry goes, the score is added once for the whole stack.
                if(step == 0) { // взрыв
                    if(cells[row][x] != Level.EMPTY) {
                        cells[row][x]= Level.EMPTY;
                        BubbleCanvas.progress.countPop();
                        //
                        BubbleCanvas.progress.perlsLeft--;
                        BubbleCanvas.progress.fieldChanged = true;
                        BubbleCanvas.media.playTapSound();
                    }
                    BubbleCanvas.bubbles.addBurst(drawX, drawY);
                    // обновить исходный стэк
                    IntList.remove(stackCells, iStackedPerl);
                    Log.debug("POP " + stackSize);

                    if(--stackSize == 0) {
                        // пересчитать статистику
                        int total = this.scoreFor(poppedCount, false);
                        boolean bComboMode = BubbleCanvas.progress.player.chain > 0;
                        int mul = bComboMode == true ? (BubbleCanvas.progress.player.chain + 1) : 1;
                        BubbleCanvas.progress.player.addScore(poppedCount * (total * mul));
                        BubbleCanvas.progress.addPoints(poppedCount * 200);
                        // показать очки и текст
                        popX = drawX;
                        popY = drawY;
                        // The field is refreshed and the loaded perls checked, because the pop may
                        // have removed their colours.
                        refreshPerlState(); // обновить состояние регистров
                        GameMidlet.gameScreen.addFloatingText(drawX, drawY, poppedCount, total * mul);
                        updateDangerFlags(); // убрать полосы опасности
                        // проверить, что выбранные шарики ещё есть на поле
                        pickNextTypes();
                    }
                } else { // iStep > 0
                    // нарисовать кадр анимации
                    perlsImage.setPosition(drawX - GameAssets.explWidth / 2, drawY - GameAssets.explHeight / 2);
                    perlsImage.setFrame(step - 1);
                    perlsImage.paint(g);
                    // обновить шарик в стэке
                    step--;
                    // The lower step is written back with the same cell index, so the next
                    // iteration draws the next explosion frame.
                    IntList.set(stackCells, 0, (step * STEP_UNIT) + cell);
                }
            }
        }
        // нарисовать падающие шарики
        int explodeCount = IntList.size(explodeList);
        Sprite perlsImage = GameAssets.perlsSprite;
        perlsImage.setFrame(16); // стекло
        if(explodeCount > 0) {
            perlsImage.setFrame(16); // стекло
            // Dropped cells are drawn as glass, falling one pixel per frame with flashTimer. On
            // frame 15 each one bursts, and the last one scores for the whole list unless landing
            // is set.
            for(int i = 0; i < explodeCount; i++) {
                // получить шарик
                int cellIndex = IntList.get(explodeList, i);
                int row = cellIndex / cols;
                int column = cellIndex % cols;
                int drawY = gridTop + (row * rowHeight);
                int drawX = (gridLeft - ((row % 2 == 0) ? halfCellWidth : 0)) + (column * cellWidth);
                int shiftOffset = getShiftOffset(row);
                // стекло
                perlsImage.setPosition(drawX + shiftOffset, drawY + flashTimer);
                perlsImage.paint(g);
                // если это последний кадр анимации стекла
                if(flashTimer == 15) {
                    BubbleCanvas.bubbles.addBurst(drawX + shiftOffset, drawY);
                    if(i == explodeCount - 1 && !landing) {
                        int scoreForPerl = this.scoreFor(explodeCount, true);
                        BubbleCanvas.progress.player.addScore(explodeCount * scoreForPerl);
                        // нарисовать очки
                        GameMidlet.gameScreen.addFloatingText(drawX, drawY, explodeCount, scoreForPerl);
                    }

                }
            }
            // обновить таймер
            if(flashTimer < 15) {
                flashTimer++;
            } else {
                // One frame after scoring, the list is emptied and the field state is rebuilt.
                landing = false;
                IntList.clear(explodeList);
                refreshPerlState();
            }
        }
        // нарисовать красную полосу, отображающую "вышел за границы стального ограждения"
        if(nearDanger && !needsCheck) {
            // The danger line sits at the container bottom. Sparks appear on even frames and a
            // white line on every fourth frame, and both are off once overflow has happened.
            int deathY = topMargin + (rowHeight * rows);
            int sOffX;
            if(BubbleCanvas.frameCount % 2L == 0L) {
                for(sOffX = 0; sOffX < GameConfig.screenWidth; sOffX += GameAssets.perlsWidth) {
                    BubbleCanvas.bubbles.addSpark(sOffX, deathY);
                }
            }
            if(BubbleCanvas.frameCount % 4L == 0L) {
                g.setColor(0xffffff);
                g.fillRect(0, deathY, GameConfig.screenWidth, 1);
            }
        }
    }
}
