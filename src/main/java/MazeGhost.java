/*
 * An enemy of MazeCanvas, the game screen of another version of the game. Its four kinds move by
 * the rules Ghost follows in GameCanvas: 0 wanders, 1 chases the player on sight, 2 chases
 * greedily at half speed, 3 stops and goes; every kind wanders while the game is not running.
 */
import javax.microedition.lcdui.Graphics;

public class MazeGhost {

	/** Directions, as MazeCanvas moves them */
	static final int NONE = 0;
	static final int DOWN = 1;
	static final int UP = 2;
	static final int LEFT = 3;
	static final int RIGHT = 4;

	Sprite sprite;
	MazeCanvas maze;
	int kind;
	int frameIndex;
	int stepX, stepY;
	int pixelX, pixelY;
	int direction;

	public MazeGhost(MazeCanvas maze, int kind) {
		this.maze = maze;
		this.kind = kind;
		direction = NONE;
		sprite = new Sprite(maze.ghostSprites[kind]);
		sprite.setFrame(frameIndex);
		if (kind == 0 || kind == 1 || kind == 3) {
			stepX = maze.stepX;
			stepY = maze.stepY;
		} else if (kind == 2) {
			stepX = maze.stepX / 2;
			stepY = maze.stepY / 2;
		}
	}

	public void setCell(int x, int y) {
		pixelX = x * maze.cellWidth;
		pixelY = y * maze.cellHeight;
	}

	public void paint(Graphics g) {
		sprite.setPosition(pixelX, pixelY);
		sprite.draw(g, maze.mapOffsetX, maze.mapOffsetY);
	}

	/** Walls (1) and every value of 10 or more block the way. */
	boolean isOpen(int tileX, int tileY) {
		byte b = maze.levelMap[tileX + tileY * maze.levelWidth];
		return b != 1 && b < 10;
	}

	static int stepCol(int dir) {
		return dir == LEFT ? -1 : dir == RIGHT ? 1 : 0;
	}

	static int stepRow(int dir) {
		return dir == UP ? -1 : dir == DOWN ? 1 : 0;
	}

	void face(int dir) {
		direction = dir;
		frameIndex = (direction - 1) * maze.framesPerDirection;
	}

	/** Draws directions until one leads to an open cell without reversing. */
	void searchDirection(int tileX, int tileY) {
		int newDir;
		do {
			newDir = GameData.nextRandom(4) + 1;
		} while (direction == maze.oppositeDirection(newDir)
				|| !isOpen(tileX + stepCol(newDir), tileY + stepRow(newDir)));
		face(newDir);
	}

	/** Stops when boxed in, turns back in a dead end, else picks a new way. */
	void updateDirection(int tileX, int tileY) {
		int openWays = 0;
		for (int dir = DOWN; dir <= RIGHT; dir++) {
			if (isOpen(tileX + stepCol(dir), tileY + stepRow(dir))) {
				openWays++;
			}
		}
		if (openWays == 0) {
			direction = NONE;
		} else if (openWays == 1 && direction != NONE) {
			face(maze.oppositeDirection(direction));
		} else {
			searchDirection(tileX, tileY);
		}
	}

	/** True when the cell ahead is closed (or no direction is set). */
	boolean blockedAhead(int tileX, int tileY) {
		return direction == NONE || !isOpen(tileX + stepCol(direction), tileY + stepRow(direction));
	}

	/** Keeps going, turning at random about once in turnChance tiles, or finds a new way. */
	void wander(int tileX, int tileY) {
		if (blockedAhead(tileX, tileY)) {
			updateDirection(tileX, tileY);
		} else if (GameData.nextRandom(maze.turnChance) == 1) {
			searchDirection(tileX, tileY);
		}
	}

	/** Below level 5 a ghost rests for one update on each tile it reaches. */
	boolean rests() {
		if (maze.levelNumber < 5) {
			if (stepX != 0) {
				stepX = stepY = 0;
				return true;
			}
			stepX = maze.stepX;
			stepY = maze.stepY;
		}
		return false;
	}

	/** Turns towards the player seen along a free row or column, never reversing. */
	boolean chase(int tileX, int tileY) {
		int dir;
		if (tileX == maze.playerCellX) {
			dir = tileY > maze.playerCellY ? UP : DOWN;
		} else if (tileY == maze.playerCellY) {
			dir = tileX > maze.playerCellX ? LEFT : RIGHT;
		} else {
			return false;
		}
		if (direction == maze.oppositeDirection(dir)) {
			return false;
		}
		for (int x = Math.min(tileX, maze.playerCellX); x <= Math.max(tileX, maze.playerCellX); x++) {
			for (int y = Math.min(tileY, maze.playerCellY); y <= Math.max(tileY, maze.playerCellY); y++) {
				if (!isOpen(x, y)) {
					return false;
				}
			}
		}
		face(dir);
		return true;
	}

	public void update() {
		// During bonus time nothing moves or animates.
		if (maze.bonusTime == 0) {
			pixelX += stepCol(direction) * stepX;
			pixelY += stepRow(direction) * stepY;
			sprite.setFrame(frameIndex);
			frameIndex++;
			if (frameIndex % maze.framesPerDirection == 0) {
				frameIndex -= maze.framesPerDirection;
			}
		}
		if (pixelX % maze.cellWidth != 0 || pixelY % maze.cellHeight != 0) {
			return;
		}
		int tileX = pixelX / maze.cellWidth;
		int tileY = pixelY / maze.cellHeight;
		if (kind == 0 || maze.phase != 1) {
			if (!rests()) {
				wander(tileX, tileY);
			}
		} else if (kind == 1) {
			if (!rests() && !(maze.powerTimer == 0
					&& (tileX != maze.playerCellX || tileY != maze.playerCellY) && chase(tileX, tileY))) {
				wander(tileX, tileY);
			}
		} else if (kind == 2 || kind == 3) {
			if (kind == 3) {
				if (stepX != 0) {
					stepX -= maze.stepX / 2;
					direction = NONE;
					return;
				}
				stepX = maze.stepX;
			}
			if (maze.powerTimer != 0) {
				direction = NONE;
			} else if (maze.playerCellX < tileX && isOpen(tileX - 1, tileY)) {
				direction = LEFT;
			} else if (maze.playerCellX > tileX && isOpen(tileX + 1, tileY)) {
				direction = RIGHT;
			} else if (maze.playerCellY < tileY && isOpen(tileX, tileY - 1)) {
				direction = UP;
			} else if (maze.playerCellY > tileY && isOpen(tileX, tileY + 1)) {
				direction = DOWN;
			} else {
				direction = NONE;
			}
			if (direction != NONE) {
				face(direction);
			}
		}
	}
}
