/*
 * Drives one fighter as a frame-by-frame state machine whose animations are the sequences in
 * LevelData.layers[1], indexed by animState. Each update clamps health, turns pending knockback or
 * recoil into a vertical nudge, and runs updateState to pick or advance the animation. It then
 * adds the frame's offset from LevelData.getBounds, keeps the vertical offset inside the level's
 * first layer and publishes the result to GameMidlet.playerBounds. The reset and attack flags set
 * between updates are consumed by the next update and then cleared. draw paints the chosen frame
 * with the offset measured from the layer's top.
 */
import javax.microedition.lcdui.Graphics;

public final class Fighter {

        /**
         * Reset to 5 whenever an animation starts or wraps, then moved by each frame's x offset in
         * update.
         */
        public int posX = 0;
        /**
         * Measured from the level's first layer top, since draw adds level.firstLayer.y to it.
         */
        public int offsetY = 0;
        public int previousY = 0;

        public int maxHealth = 40;

        public int velocity = 0;
        /**
         * When true, update skips all movement, health and animation logic and only republishes
         * the player bounds.
         */
        public boolean isDead = false;

        public int hitCount = 0;
        public boolean visible = true;

        /**
         * Polled by updateState on the next update and cleared by clearRequests right after, so
         * each request acts on at most one update.
         */
        public boolean resetRequested = false;
        public boolean attackRequested = false;
        public int segment = 0;
        public int health = 0;
        public int defence = 0;
        public int attack = 0;
        public boolean landed = false;
        public LevelData animation;

        /**
         * Leaves animState, frameIndex and health at 0, so with health at 0 the first update that
         * runs the logic switches to state 12.
         */
        public Fighter() {
            this.animation = new LevelData(this);
        }

        /**
         * The fourth argument is stored in isDead; stats are copied from the GameMidlet statics,
         * so those must be set before construction.
         */
        public Fighter(int xStart, int yStart, int velocity, boolean beginsDefending) {
            this.posX = xStart;
            this.offsetY = yStart;
            this.previousY = 0;

            this.hitCount = 0;

            this.maxHealth = GameMidlet.maxHealth;
            this.velocity = velocity;
            this.isDead = beginsDefending;
            this.resetRequested = false;
            this.attackRequested = false;
            this.segment = 0;
            this.visible = true;
            this.landed = false;

            this.animState = 0;
            this.frameTick = 0;
            this.defence = GameMidlet.defence;
            this.attack = GameMidlet.attack;
            // update later clamps health to 0..GameMidlet.maxLife, which resetGame sets to 1000.
            this.health = GameMidlet.maxLife;

            System.out.println("i_defence= " + this.defence);
            System.out.println("i_attack= " + this.attack);

            this.animation = new LevelData(this);
        }

        /**
         * Index into LevelData.layers[1]; the code uses values 0 to 12.
         */
        public int animState;
        public int frameTick;
        /**
         * Kept below the sequence's frameCount, which assumes items holds at least that many
         * frames.
         */
        public int frameIndex;

        /**
         * Upward push, halved each update before use; recoil is the matching downward push, used
         * only while knockback is zero.
         */
        public int knockback;
        public int recoil;

        /**
         * Handles pending requests for the current state, then advances frameIndex and handles the
         * end of the sequence. States 0, 4, 5, 7, 8, 9, 10 and 11 play once and fall back to idle
         * state 1; states 1, 2, 3, 6 and 12 loop.
         */
        private void updateState() {
            // A reset restarts state 1 at frame 0 from any state; the chains below are else
            // branches, so an attack request in the same update is dropped.
            if (this.resetRequested) {
                this.frameIndex = 0;
                this.posX = 5;
                this.animState = 1;

                this.resetRequested = false;
            } else if (this.animState == 1 || this.animState == 11) {

                if (this.resetRequested) {
                    this.frameIndex = 0;
                    this.posX = 5;
                    this.animState = 1;

                    this.resetRequested = false;
                }

                // From state 1 or 11 an attack picks state 9 or 10. Of the rolls 0 to 99, those in
                // 10-14, 30-34, 60-74 and 90-99 (35 values) pick 10, the rest pick 9; for example
                // 62 fails both roll < 60 and roll >= 75, so attackType becomes 1 and state 10 is
                // chosen.
                if (this.attackRequested) {
                    int attackType = 0;

                    this.frameIndex = 0;
                    this.posX = 5;
                    int roll = GameMidlet.randomInt(100);
                    if (roll < 10) {
                        this.animState = 9;
                    } else if (roll < 15 || roll >= 20) {
                        if ((roll >= 20 && roll < 30) || (roll >= 35 && (roll < 60 || (roll >= 75 && roll < 90)))) {
                            this.animState = 9;
                        } else {
                            attackType = 1;
                        }
                    } else {
                        this.animState = 9;
                    }
                    if (attackType == 1) {
                        this.animState = 10;
                    }

                    this.attackRequested = false;
                }

            } else if (this.animState == 3) {

                // Same roll split: state 3 goes to 4 on 65 of the 100 values and to 5 on the other
                // 35.
                if (this.attackRequested) {
                    int attackType = 0;

                    this.frameIndex = 0;
                    this.posX = 5;
                    int roll = GameMidlet.randomInt(100);
                    if (roll < 10) {
                        this.animState = 4;
                    } else if (roll < 15 || roll >= 20) {
                        if ((roll >= 20 && roll < 30) || (roll >= 35 && (roll < 60 || (roll >= 75 && roll < 90)))) {
                            this.animState = 4;
                        } else {
                            attackType = 1;
                        }
                    } else {
                        this.animState = 4;
                    }
                    if (attackType == 1) {
                        this.animState = 5;
                    }

                    this.attackRequested = false;
                }
            } else if (this.animState == 6) {

                // Same split again, from state 6 to 7 or 8.
                if (this.attackRequested) {
                    int attackType = 0;
                    this.frameIndex = 0;
                    this.posX = 5;

                    int roll = GameMidlet.randomInt(100);
                    if (roll < 10) {
                        this.animState = 7;
                    } else if (roll < 15 || roll >= 20) {
                        if ((roll >= 20 && roll < 30) || (roll >= 35 && (roll < 60 || (roll >= 75 && roll < 90)))) {
                            this.animState = 7;
                        } else {
                            attackType = 1;
                        }
                    } else {
                        this.animState = 7;
                    }
                    if (attackType == 1) {
                        this.animState = 8;
                    }

                    this.attackRequested = false;
                }
            }

            // Each state advances one frame per update; at frameCount it wraps to 0, and most
            // states reset posX so the accumulated x offsets restart from 5.
            switch (this.animState) {

                case 0: {
                    this.frameIndex++;

                    if (this.frameIndex >= LevelData.layers[1][0].frameCount) {
                        this.frameIndex = 0;
                        this.posX = 5;

                        this.animState = 1;

                    }

                    break;
                }
                // Idle loop that stays in state 1 until a request arrives.
                case 1: {
                    this.frameIndex++;

                    if (this.frameIndex >= LevelData.layers[1][1].frameCount) {
                        this.frameIndex = 0;
                        this.posX = 5;
                    }

                    break;
                }

                case 2: {
                    this.frameIndex++;

                    if (this.frameIndex >= LevelData.layers[1][2].frameCount) {
                        this.frameIndex = 0;
                        this.posX = 5;
                    }

                    break;
                }

                    // States 3 and 6 loop and leave only through an attack request; this class
                    // never sets them itself.
                    case 3: {
                        this.frameIndex++;

                        if (this.frameIndex >= LevelData.layers[1][this.animState].frameCount) {
                            this.frameIndex = 0;
                            this.posX = 5;
                        }

                        break;
                    }


                    // Attack sequences play once and return to idle state 1 with posX reset.
                    case 4: {
                    this.frameIndex++;

                    if (this.frameIndex >= LevelData.layers[1][this.animState].frameCount) {
                        this.frameIndex = 0;
                        this.posX = 5;

                        this.animState = 1;
                    }

                    break;
                }
                case 5: {
                    this.frameIndex++;

                    if (this.frameIndex >= LevelData.layers[1][this.animState].frameCount) {
                        this.frameIndex = 0;
                        this.posX = 5;

                        this.animState = 1;
                    }

                    break;
                }

                    case 6: {
                        this.frameIndex++;

                        if (this.frameIndex >= LevelData.layers[1][this.animState].frameCount) {
                            this.frameIndex = 0;
                            this.posX = 5;
                        }

                        break;
                    }
                    case 7: {
                    this.frameIndex++;

                    if (this.frameIndex >= LevelData.layers[1][this.animState].frameCount) {
                        this.frameIndex = 0;
                        this.posX = 5;

                        this.animState = 1;
                    }

                    break;
                }
                case 8: {
                    this.frameIndex++;

                    if (this.frameIndex >= LevelData.layers[1][this.animState].frameCount) {
                        this.frameIndex = 0;
                        this.posX = 5;

                        this.animState = 1;
                    }

                    break;
                }
                case 9: {
                    this.frameIndex++;

                    if (this.frameIndex >= LevelData.layers[1][this.animState].frameCount) {
                        this.frameIndex = 0;
                        this.posX = 5;

                        this.animState = 1;

                    }

                    break;
                }
                case 10: {
                    this.frameIndex++;

                    if (this.frameIndex >= LevelData.layers[1][this.animState].frameCount) {
                        this.frameIndex = 0;
                        this.posX = 5;


                        this.animState = 1;

                    }

                    break;
                }
                // Treated as idle for attack requests, yet returns to state 1 when its frames run
                // out.
                case 11: {
                    this.frameIndex++;

                    if (this.frameIndex >= LevelData.layers[1][this.animState].frameCount) {
                        this.frameIndex = 0;

                        this.animState = 1;
                        this.posX = 5;
                    }

                    break;
                }

                // Death state loops without resetting posX and is never left here, and update
                // reasserts it while health stays at 0 or below.
                case 12: {
                    this.frameIndex++;

                    if (this.frameIndex >= LevelData.layers[1][this.animState].frameCount) {
                        this.frameIndex = 0;

                    }
                    break;
                }

            }

            return;
        }

        /**
         * Positive distances move the fighter up, since offsetY grows downward.
         */
        public final void knockUp(int dist) {
            this.offsetY -= dist;
        }

        public final void knockDown(int dist) {
            this.offsetY += dist;
        }

        public final void clearRequests() {
            this.resetRequested = false;
            this.attackRequested = false;
        }

        /**
         * Health is clamped and the death state fixed before knockback is applied, and the frame
         * offset is added only after updateState has chosen that frame.
         */
        public final void update(Level level) {
            Rect bounds = null;

            if (!this.isDead) {
                if (health < 0) {
                    health = 0;
                } else if (health > GameMidlet.maxLife) {
                    health = GameMidlet.maxLife;
                }

                // Only entering state 12 restarts its frames; after that frameIndex keeps
                // advancing.
                if (this.health <= 0) {
                    if (this.animState != 12) {
                        this.animState = 12;

                        this.frameIndex = 0;

                    }


                }


                // These states cancel any pending knockback and recoil, so the fighter is not
                // pushed during them.
                if (this.animState == 0 || this.animState == 12 || this.animState == 11
                        || this.animState == 3 || this.animState == 4 || this.animState == 5 ||
                        this.animState == 6 || this.animState == 7 || this.animState == 8 ) {
                    this.knockback = 0;
                    this.recoil = 0;
                }
                // Halving first gives a decaying bounce: from 100 the fighter rises 50, 25, 12, 6,
                // 3 and 1 on successive updates, 97 in all; negative values never move it.
                if (this.knockback != 0) {
                    this.knockback /= 2;
                    if (this.knockback > 0) {
                        this.knockUp(this.knockback);
                    }
                } else if (this.recoil != 0) {
                    this.recoil /= 2;
                    if (this.recoil > 0) {
                        this.knockDown(this.recoil);
                    }
                }


                this.updateState();
                bounds = LevelData.getBounds(1, (byte) this.animState, (short) this.frameIndex);
                this.posX += bounds.x;
                this.offsetY += bounds.y;
                this.clearRequests();
                // Holds the fighter at or below the layer top, then at or below 0; both stop any
                // remaining upward knockback.
                if (this.offsetY < level.firstLayer.y) {
                    this.offsetY = level.firstLayer.y;
                    this.previousY = this.offsetY;
                    this.knockback = 0;
                }
                if (this.offsetY < 0) {
                    this.offsetY = 0;
                    this.previousY = this.offsetY;
                    this.knockback = 0;
                } else if (this.animState != 0 && this.animState != 12 && this.offsetY > level.firstLayer.height - LevelData.layers[1][this.animState].items[this.frameIndex].width) {
                    this.offsetY = level.firstLayer.height - LevelData.layers[1][this.animState].items[this.frameIndex].width;
                    this.previousY = this.offsetY;
                    this.landed = true;
                    this.velocity = 0;
                    this.recoil = 0;

                    // State 1 set below does not cancel knockback, so the next update starts a
                    // bounce of 50, 25 and so on.
                    this.knockback = 100;

                    // Each landing costs 15 health, floored at 0, and a fighter at 0 enters state
                    // 12 on the next update.
                    this.health -= 15;
                    if (health < 0) {
                        health = 0;
                    }




                    this.frameIndex = 0;
                    this.posX = 5;


                    this.animState = 1;


                }
                // Also covers state 12, keeping the offset at most the layer height.
                if (this.animState != 0 && this.offsetY > level.firstLayer.height) {
                    this.offsetY = level.firstLayer.height;
                    this.posX = 5;
                }
            }
            // Runs even when isDead is true, so the shared bounds always give the position plus
            // the current frame's originY and width.
            GameMidlet.playerBounds.set(this.posX, this.offsetY, LevelData.layers[1][this.animState].items[this.frameIndex].originY, LevelData.layers[1][this.animState].items[this.frameIndex].width);
        }

        /**
         * The offset becomes a screen y by adding the layer's current top.
         */
        public final void draw(Graphics g, Level level) {
            if (this.visible) {
                LevelData.drawFrame(1, g, (byte) this.animState, (byte) this.frameIndex, (short) this.posX, (short) (level.firstLayer.y + this.offsetY));
            }
        }
    }
