/*
 * Moves and animates one maze enemy on a row-major tile grid held in the canvas's cells array.
 * update is the per-tick entry: it advances pixelX/pixelY by the step for the current direction
 * and cycles the animation frame, then, only when the position sits exactly on a tile corner,
 * steers by kind: random wandering, chasing along a clear row or column, or stepping greedily
 * toward the player's tile. isBlocked, updateDirection and searchDirection share direction and
 * frameIndex. draw renders at the stored pixel position shifted by the canvas offset, and setTile
 * places the ghost on the grid.
 */
import javax.microedition.lcdui.Graphics;

public class Ghost {
	
	/** Ghost's animation */
	Sprite sprite;
	
	/** Ghost's game screen */
	GameCanvas canvas;
	
	/** Ghost's type */
	int kind;
	
	/** Frame's Index */
	int frameIndex;
	
	/** + - value X and Y */
	int stepX, stepY;
	
	/** Ghost's location in pixels */
	int pixelX, pixelY;
	
	/** Direction */
	static final int UP    = 2;
	/**
	 * Values 1 to 4 also number the animation blocks, since (direction - 1) * framesPerDirection
	 * is a block's first frame; NONE matches no case in update, so the ghost stays put.
	 */
	static final int DOWN  = 1;
	static final int LEFT  = 3;
	static final int RIGHT = 4;
	static final int NONE  = 0;
	
	/** Ghost's direction */
	int direction;
	
	public Ghost(GameCanvas canvas, int kind) {

		this.canvas = canvas;
		this.kind = kind;
		direction = NONE;
		// kind indexes canvas.ghostSprites, so it must be a valid index there.
		sprite = new Sprite(canvas.ghostSprites[kind]);
		sprite.frameCount = sprite.getFrameCount();
		sprite.frameDelay = sprite.getFrameDelay();
		frameIndex = 0;
		sprite.setFrame(frameIndex);
		
		// Assign step values
		if ( kind == 0 || kind == 1 || kind == 3 )
		{
			stepX = canvas.halfTileW;
			stepY = canvas.halfTileH;
		}
		else if ( kind == 2 )
		{
			stepX = canvas.halfTileW / 2;
			stepY = canvas.halfTileH / 2;
		}
	}
	
	/** Set Ghost Tile Position */
	public void setTile(int x, int y) {
		// Stores the tile's top-left pixel, e.g. tile (3,2) with 8x8 tiles gives (24,16), so the
		// corner checks in update hold right away.
		pixelX = x * canvas.tileW;
		pixelY = y * canvas.tileH;
	}
	
	/** Draws Ghost */
	public void draw(Graphics g)  {
		sprite.setPosition(pixelX, pixelY);
		sprite.draw(g, canvas.offsetX, canvas.offsetY);
	}
	
	/** Determine if cell is open or not */
	public boolean isOpen(byte b) {
		// Any byte below 10 except 1 passes, so 0 and negative values count as open.
		return ( b != 1 && b < 10 );
	}
	
	/** Chooses new Direction */
	void searchDirection(int tileX, int tileY) {
		// Loops until a random pick is open and not a straight reversal, so at least one such
		// neighbour must exist or this never returns.
		boolean searching = true;
		int newDir = 0;
		while (searching) {
			newDir = GameData.nextRandom(4) + 1;
			switch (newDir) {
			case DOWN:
				// cells is row-major: with cols 20, the cell below tile (3,2) is 3 + 3 * 20 = 63.
				if ( direction != UP && isOpen( canvas.cells[(tileX) + ((tileY + 1) * canvas.cols)]) ) {
					searching = false;
				}
				break;
			case UP:
				if ( direction != DOWN && isOpen( canvas.cells[(tileX) + ((tileY - 1) * canvas.cols)]) ) {
					searching = false;
				}
				break;
			case LEFT:
				if ( direction != RIGHT && isOpen( canvas.cells[(tileX - 1) + (tileY * canvas.cols)]) ) {
					searching = false;
				}
				break;
			case RIGHT:
				if ( direction != LEFT && isOpen( canvas.cells[(tileX + 1) + (tileY * canvas.cols)]) ) {
					searching = false;
				}
				break;
			}
		}
		direction = newDir;
		// Each direction owns a block of framesPerDirection frames, so with framesPerDirection 3,
		// LEFT (3) starts at frame 6.
		frameIndex = (direction - 1) * canvas.framesPerDirection;
	}
	
	/** Updates Direction */
	void updateDirection(int tileX, int tileY) {
		// Counts passable neighbours to choose between stopping, reversing and a random turn.
		int openWays = 0;
		if ( isOpen( canvas.cells[(tileX) + ((tileY - 1) * canvas.cols)] ) ) {
			openWays++;
		}
		
		if ( isOpen( canvas.cells[(tileX) + ((tileY + 1) * canvas.cols)] ) ) {
			openWays++;
		}
		
		if ( isOpen( canvas.cells[(tileX - 1) + (tileY * canvas.cols)] ) ) {
			openWays++;
		}
		
		if ( isOpen( canvas.cells[(tileX + 1) + (tileY * canvas.cols)] ) ) {
			openWays++;
		}
		
		if ( openWays == 0 ) {
			direction = NONE;
		} else if ( openWays == 1 && direction != NONE ) {
			direction = canvas.opposite(direction);
			frameIndex = (direction - 1) * canvas.framesPerDirection;
		} else {
			// Reached with two or more exits, or one exit while stopped, so searchDirection always
			// has a legal choice.
			searchDirection(tileX, tileY);
		}
	}
	
	/** Returns true if the cell ahead in the current direction is closed */
	boolean isBlocked(int tileX, int tileY) {
		// Starts true so that NONE reports blocked, which sends a stopped ghost into
		// updateDirection.
		boolean blocked = true;
		switch (direction) {
		case UP:
			if ( isOpen( canvas.cells[(tileX) + ((tileY - 1) * canvas.cols)]) ) {
				blocked = false;
			}
			break;

		case DOWN:
			if ( isOpen( canvas.cells[(tileX) + ((tileY + 1) * canvas.cols)]) ) {
				blocked = false;
			}
			break;

		case LEFT:
			if ( isOpen( canvas.cells[(tileX - 1) + (tileY * canvas.cols)]) ) {
				blocked = false;
			}
			break;

		case RIGHT:
			if ( isOpen( canvas.cells[(tileX + 1) + (tileY * canvas.cols)]) ) {
				blocked = false;
			}
			break;

		}
		return blocked;
	}
	
	/** Update Ghost's animation and direction */
	public void update() {
		// While bonusTimeLeft is nonzero, position and animation freeze, but the steering below
		// still runs.
		if ( canvas.bonusTimeLeft == 0 ) {
			switch (direction) {
			case DOWN:
				pixelY += stepY;
				break;
			case UP:
				pixelY -= stepY;
				break;
			case LEFT:
				pixelX -= stepX;
				break;
			case RIGHT:
				pixelX += stepX;
				break;
			}
			
			sprite.setFrame(frameIndex);
			frameIndex++;
			// Wraps the animation inside the direction's block: with framesPerDirection 3, frames
			// 6, 7, 8 then 9 falls back to 6.
			if ( (frameIndex % canvas.framesPerDirection) == 0 )
				frameIndex -= canvas.framesPerDirection;
		}
		
		// Every kind wanders like kind 0 unless the game is running.
		if ( kind == 0 || canvas.gameState != GameCanvas.STATE_RUNNING ) {
			// Steering waits for an exact tile corner, so steps must divide tileW and tileH
			// evenly.
			if ( ( pixelX % canvas.tileW == 0 ) && ( pixelY % canvas.tileH == 0 ) ) {
				
				// Below level 5 each arrival costs one idle tick: nonzero steps are zeroed and the
				// method returns; next tick the ghost is still aligned, so the steps come back and
				// steering goes on, halving speed.
				if ( canvas.level < 5 ) {
					if ( stepX != 0 ) {
						stepX = stepY = 0;
						return;
					}
					stepX = canvas.halfTileW;
					stepY = canvas.halfTileH;
				}
				int tileX = pixelX / canvas.tileW;
				int tileY = pixelY / canvas.tileH;
				if ( isBlocked(tileX, tileY) ) {
					updateDirection(tileX, tileY);
				} else {
					// A random turn while the way ahead is clear happens only when the turnChance
					// roll gives 1.
					if ( GameData.nextRandom(canvas.turnChance) == 1 ) {
						searchDirection(tileX, tileY);
					}
				}
			}
		}  else if ( kind == 1 ) {
			if ( ( pixelX % canvas.tileW == 0 ) && ( pixelY % canvas.tileH == 0 ) ) {

				if ( canvas.level < 5 ) {
					if ( stepX != 0 ) {
						stepX = stepY = 0;
						return;
					}
					stepX = canvas.halfTileW;
					stepY = canvas.halfTileH;
				}

				int tileX = pixelX / canvas.tileW;
				int tileY = pixelY / canvas.tileH;
				boolean allowed = true;
				// Chasing is skipped while shieldTimer runs or when the ghost already shares the
				// player's tile.
				if ( canvas.shieldTimer == 0 && ( tileX != canvas.tileX || tileY != canvas.tileY ) ) {

					if ( tileX == canvas.tileX ) { // Vision by column
						if ( tileY > canvas.tileY ) { // Ghost below player
							// A ghost heading DOWN is never turned straight back UP here, so it
							// falls through to normal steering.
							if ( direction != DOWN ) {
								int row = canvas.tileY;
								// Scans from the player's row up to the row above the ghost; one
								// closed cell cancels the chase.
								while ( row < tileY ) {
									if ( ! isOpen( canvas.cells[tileX + (row * canvas.cols)] ) ) {
										allowed = false;
									}
									row++;
								}
								if ( allowed ) {
									direction = UP;
									frameIndex = (direction - 1) * canvas.framesPerDirection;
								}
							} else {
								allowed = false;
							}
						} else { // Ghost above player
							if (direction != UP) {
								int row = tileY;
								// This scan starts at the ghost's own row and includes the
								// player's row.
								while (row <= canvas.tileY) { // Check cells down to player
									if ( ! isOpen( canvas.cells[tileX + (row * canvas.cols)] ) ) {
										allowed = false;
									}
									row++;
								}
								if ( allowed ) {
									direction = DOWN;
									frameIndex = (direction - 1) * canvas.framesPerDirection;
								}
							} else {
								allowed = false;
							}
						}
						// On a clear sight line the new heading stands and the random steering
						// below is skipped.
						if ( allowed ) {
							return;
						}
					} else if ( tileY == canvas.tileY ) {
						if ( tileX > canvas.tileX ) {
							if ( direction != RIGHT ) {
								int col = canvas.tileX;
								while ( col < tileX ) {
									if ( ! isOpen( canvas.cells[col + (tileY * canvas.cols)] ) ) {
										allowed = false;
									}
									col++;
								}
								if ( allowed ) {
									direction = LEFT;
									frameIndex = (direction - 1) * canvas.framesPerDirection;
								}
							} else {
								allowed = false;
							}
						} else {
							if ( direction != LEFT ) {
								int col = tileX;
								while (col <= canvas.tileX) {
									if ( ! isOpen( canvas.cells[col + (tileY * canvas.cols)] ) ) {
										allowed = false;
									}
									col++;
								}
								if ( allowed ) {
									direction = RIGHT;
									frameIndex = (direction - 1) * canvas.framesPerDirection;
								}
							} else {
								allowed = false;
							}
						}
						if ( allowed ) {
							return;
						}
					}
				}
				// Reached with no clear sight line, so kind 1 steers like kind 0.
				if ( isBlocked(tileX, tileY) ) {
					updateDirection(tileX, tileY);
				} else {
					if ( GameData.nextRandom(canvas.turnChance) == 1 ) {
						searchDirection(tileX, tileY);
					}
				}
			}
		} else if ( kind == 2 || kind == 3 ) {
			if ( ( pixelX % canvas.tileW == 0 ) && (pixelY % canvas.tileH == 0 ) ) {
				if ( kind == 3 ) {
					// Each aligned update takes half the base step off stepX without moving; with
					// halfTileW 4, stepX goes 4, 2, 0 before it is restored. stepY is not touched.
					if ( stepX != 0 ) {
						// Keeps direction NONE, so update moves nothing while stepX counts down.
						stepX -= ( canvas.halfTileW / 2 );
						direction = NONE;
						return;
					}
					stepX = canvas.halfTileW;
				}
				int tileX = pixelX / canvas.tileW;
				int tileY = pixelY / canvas.tileH;
				// A running shieldTimer stops kinds 2 and 3 in place.
				if ( canvas.shieldTimer != 0 ) {
					direction = NONE;
				} else {
					// Tries left, right, up and then down, taking the first that moves closer and
					// is open; e.g. a player at (2,5) and a ghost at (6,5) with a closed left cell
					// gives NONE, because the rows match.
					if ( ( canvas.tileX < tileX ) && isOpen( canvas.cells[(tileX - 1) + (tileY * canvas.cols)] ) ) {
						direction = LEFT;
					} else if ( ( canvas.tileX > tileX ) && isOpen( canvas.cells[(tileX + 1) + (tileY * canvas.cols)] ) ) {
						direction = RIGHT;
					} else if ( ( canvas.tileY < tileY ) && isOpen( canvas.cells[(tileX) + ((tileY - 1) * canvas.cols)] ) ) {
						direction = UP;
					} else if ( ( canvas.tileY > tileY ) && isOpen( canvas.cells[(tileX) + ((tileY + 1) * canvas.cols)] ) ) {
						direction = DOWN;
					} else {
						direction = NONE;
					}
				}
				// The frame block is reset only when moving, since NONE would give a negative
				// frame index.
				if (direction != NONE) {
					frameIndex = (direction - 1) * canvas.framesPerDirection;
				}
				
			}
		}
	}
}
