import javax.microedition.lcdui.Graphics;

public class Ghost {
	
	/** Ghost's animation */
	Sprite sprite;
	
	/** Ghost's level */
	GameCanvas level;
	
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
	static final int DOWN  = 1;
	static final int LEFT  = 3;
	static final int RIGHT = 4;
	static final int NONE  = 0;
	
	/** Ghost's direction */
	int direction;
	
	public Ghost(GameCanvas level, int kind) {

		this.level = level;
		this.kind = kind;
		direction = NONE;
		sprite = new Sprite(level.playerFrames[kind]);
		sprite.frameCount = sprite.getFrameCount();
		sprite.frameDelay = sprite.getFrameDelay();
		frameIndex = 0;
		sprite.setFrame(frameIndex);
		
		// Assign step values
		if ( kind == 0 || kind == 1 || kind == 3 )
		{
			stepX = level.halfTileW;
			stepY = level.halfTileH;
		}
		else if ( kind == 2 )
		{
			// Half steps only for kind 2; kinds other than 0 to 3 keep a step of 0.
			stepX = level.halfTileW / 2;
			stepY = level.halfTileH / 2;
		}
	}
	
	/** Set Ghost Tile Position */
	public void setTile(int x, int y) {
		// With tileW 8, tile x 3 gives pixelX 24.
		pixelX = x * level.tileW;
		pixelY = y * level.tileH;
	}
	
	/** Draws Ghost */
	public void draw(Graphics g)  {
		sprite.setPosition(pixelX, pixelY);
		sprite.draw(g, level.offsetX, level.offsetY);
	}
	
	/** Determine if cell is open or not */
	public boolean isOpen(byte b) {
		// Cell value 1 and every value of 10 or more block movement.
		return ( b != 1 && b < 10 ) ? true : false;
	}
	
	/** Chooses new Direction */
	void searchDirection(int tileX, int tileY) {
		// The loop ends only when a non-reversing open neighbour is drawn; callers reach here with
		// an open cell ahead, two or more open neighbours, or no direction set.
		boolean isFound = true;
		int newDir = 0;
		while (isFound) {
			// Adding 1 skips NONE (0), so the drawn value lands on a movement direction.
			newDir = GameData.nextRandom(4) + 1;
			switch (newDir) {
			case DOWN:
				if ( direction != UP && isOpen( level.cells[(tileX) + ((tileY + 1) * level.cols)]) ) {
					isFound = false;
				}
				break;
			case UP:
				if ( direction != DOWN && isOpen( level.cells[(tileX) + ((tileY - 1) * level.cols)]) ) {
					isFound = false;
				}
				break;
			case LEFT:
				if ( direction != RIGHT && isOpen( level.cells[(tileX - 1) + (tileY * level.cols)]) ) {
					isFound = false;
				}
				break;
			case RIGHT:
				if ( direction != LEFT && isOpen( level.cells[(tileX + 1) + (tileY * level.cols)]) ) {
					isFound = false;
				}
				break;
			}
		}
		direction = newDir;
		// Each direction owns a block of frameHeight frames, so with frameHeight 3, LEFT (3)
		// starts at frame 6.
		frameIndex = (direction - 1) * level.frameHeight;
	}
	
	/** Updates Direction */
	void updateDirection(int tileX, int tileY) {
		int openWays = 0;
		if ( isOpen( level.cells[(tileX) + ((tileY - 1) * level.cols)] ) ) {
			openWays++;
		}
		
		if ( isOpen( level.cells[(tileX) + ((tileY + 1) * level.cols)] ) ) {
			openWays++;
		}
		
		if ( isOpen( level.cells[(tileX - 1) + (tileY * level.cols)] ) ) {
			openWays++;
		}
		
		if ( isOpen( level.cells[(tileX + 1) + (tileY * level.cols)] ) ) {
			openWays++;
		}
		
		if ( openWays == 0 ) {
			direction = NONE;
		} else if ( openWays == 1 && direction != NONE ) {
			direction = level.opposite(direction);
			frameIndex = (direction - 1) * level.frameHeight;
		} else {
			searchDirection(tileX, tileY);
		}
	}
	
	/** Returns true if the cell ahead in the current direction is closed */
	boolean canMove(int tileX, int tileY) {
		// True means the cell ahead is closed, so the caller must pick a new direction; an open
		// cell ahead returns false.
		boolean allowed = true;
		switch (direction) {
		case UP:
			if ( isOpen( level.cells[(tileX) + ((tileY - 1) * level.cols)]) ) {
				allowed = false;
			}
			break;

		case DOWN:
			if ( isOpen( level.cells[(tileX) + ((tileY + 1) * level.cols)]) ) {
				allowed = false;
			}
			break;

		case LEFT:
			if ( isOpen( level.cells[(tileX - 1) + (tileY * level.cols)]) ) {
				allowed = false;
			}
			break;

		case RIGHT:
			if ( isOpen( level.cells[(tileX + 1) + (tileY * level.cols)]) ) {
				allowed = false;
			}
			break;

		}
		return allowed;
	}
	
	/** Update Ghost's animation and direction */
	public void update() {
		// During bonus time nothing moves or animates, yet direction choices below still run.
		if ( level.bonusTimeLeft == 0 ) {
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
			// Wraps the animation inside the direction's block: with frameHeight 3, frames 6, 7, 8
			// then 9 falls back to 6.
			if ( (frameIndex % level.frameHeight) == 0 )
				frameIndex -= level.frameHeight;
		}
		
		// Every kind wanders like kind 0 unless gameState is 1.
		if ( kind == 0 || level.gameState != 1 ) {
			if ( ( pixelX % level.tileW == 0 ) && ( pixelY % level.tileH == 0 ) ) {
				
				// Below level 5 the ghost stands still for one update on each tile it reaches,
				// then resumes at base speed.
				if ( level.level < 5 ) {
					if ( stepX != 0 ) {
						stepX = stepY = 0;
						return;
					}
					stepX = level.halfTileW;
					stepY = level.halfTileH;
				}
				int tileX = pixelX / level.tileW;
				int tileY = pixelY / level.tileH;
				if ( canMove(tileX, tileY) ) {
					updateDirection(tileX, tileY);
				} else {
					// An open cell ahead keeps the course, apart from a random chance to turn.
					if ( GameData.nextRandom(level.countdownSeconds) == 1 ) {
						searchDirection(tileX, tileY);
					}
				}
			}
		}  else if ( kind == 1 ) {
			if ( ( pixelX % level.tileW == 0 ) && ( pixelY % level.tileH == 0 ) ) {

				if ( level.level < 5 ) {
					if ( stepX != 0 ) {
						stepX = stepY = 0;
						return;
					}
					stepX = level.halfTileW;
					stepY = level.halfTileH;
				}

				int tileX = pixelX / level.tileW;
				int tileY = pixelY / level.tileH;
				boolean allowed = true;
				// Line-of-sight chase applies only without a shield and when not on the player's
				// tile.
				if ( level.shieldTimer == 0 && ( tileX != level.tileX || tileY != level.tileY ) ) {

					if ( tileX == level.tileX ) { // Vision by column
						if ( tileY > level.tileY ) { // Ghost below player
							// Never reverses into the chase; a blocked cell between ghost and
							// player cancels it.
							if ( direction != DOWN ) {
								int row = level.tileY;
								while ( row < tileY ) {
									if ( ! isOpen( level.cells[tileX + (row * level.cols)] ) ) {
										allowed = false;
									}
									row++;
								}
								if ( allowed ) {
									direction = UP;
									frameIndex = (direction - 1) * level.frameHeight;
								}
							} else {
								allowed = false;
							}
						} else { // Ghost above player
							if (direction != UP) {
								int row = tileY;
								while (row <= level.tileY) { // Check cells down to player
									if ( ! isOpen( level.cells[tileX + (row * level.cols)] ) ) {
										allowed = false;
									}
									row++;
								}
								if ( allowed ) {
									direction = DOWN;
									frameIndex = (direction - 1) * level.frameHeight;
								}
							} else {
								allowed = false;
							}
						}
						// A chase direction replaces the usual wandering for this tile.
						if ( allowed ) {
							return;
						}
					} else if ( tileY == level.tileY ) {
						if ( tileX > level.tileX ) {
							if ( direction != RIGHT ) {
								int col = level.tileX;
								while ( col < tileX ) {
									if ( ! isOpen( level.cells[col + (tileY * level.cols)] ) ) {
										allowed = false;
									}
									col++;
								}
								if ( allowed ) {
									direction = LEFT;
									frameIndex = (direction - 1) * level.frameHeight;
								}
							} else {
								allowed = false;
							}
						} else {
							if ( direction != LEFT ) {
								int col = tileX;
								while (col <= level.tileX) {
									if ( ! isOpen( level.cells[col + (tileY * level.cols)] ) ) {
										allowed = false;
									}
									col++;
								}
								if ( allowed ) {
									direction = RIGHT;
									frameIndex = (direction - 1) * level.frameHeight;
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
				if ( canMove(tileX, tileY) ) {
					updateDirection(tileX, tileY);
				} else {
					if ( GameData.nextRandom(level.countdownSeconds) == 1 ) {
						searchDirection(tileX, tileY);
					}
				}
			}
		} else if ( kind == 2 || kind == 3 ) {
			if ( ( pixelX % level.tileW == 0 ) && (pixelY % level.tileH == 0 ) ) {
				if ( kind == 3 ) {
					// Each aligned update takes half the base step off stepX without moving; with
					// halfTileW 4, stepX goes 4, 2, 0 before it is restored. stepY is not touched.
					if ( stepX != 0 ) {
						stepX -= ( level.halfTileW / 2 );
						direction = NONE;
						return;
					}
					stepX = level.halfTileW;
				}
				int tileX = pixelX / level.tileW;
				int tileY = pixelY / level.tileH;
				if ( level.shieldTimer != 0 ) {
					direction = NONE;
				} else {
					// Greedy chase: horizontal moves are tried before vertical, and NONE results
					// when no open step closes the distance.
					if ( ( level.tileX < tileX ) && isOpen( level.cells[(tileX - 1) + (tileY * level.cols)] ) ) {
						direction = LEFT;
					} else if ( ( level.tileX > tileX ) && isOpen( level.cells[(tileX + 1) + (tileY * level.cols)] ) ) {
						direction = RIGHT;
					} else if ( ( level.tileY < tileY ) && isOpen( level.cells[(tileX) + ((tileY - 1) * level.cols)] ) ) {
						direction = UP;
					} else if ( ( level.tileY > tileY ) && isOpen( level.cells[(tileX) + ((tileY + 1) * level.cols)] ) ) {
						direction = DOWN;
					} else {
						direction = NONE;
					}
				}
				if (direction != NONE) {
					frameIndex = (direction - 1) * level.frameHeight;
				}
				
			}
		}
	}
}
