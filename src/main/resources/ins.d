HOW TO PLAY 
 Clear every cell of the 6x6 grid before your shots run out. 
 Each shot grows the piece under the cursor by one step. A piece grown past four bursts into four projectiles that fly left, right, up and down. Each projectile grows the first piece it hits, so one burst can set off a chain. 
 Every pop in a chain scores 10 times the combo. Long chains show a combo banner, give bonus points and hand shots back. Clearing a level gives one more shot. 
 KEYS 
 2 4 6 8 move the cursor. 1 3 7 9 move it diagonally. 5 fires and confirms. A soft key pauses the game.