package jp.peldavio.dorakenbrowser2.util;

/**
 * Static lookup from a 1-based index to one fixed English ticker line; holds no state, so any
 * thread may call it.
 */
public class RandomText {

    /**
     * Valid indexes are 1 to 226 inclusive. Zero, negative values and anything above 226 fall to
     * the default branch and yield an empty string, never null, so callers can display the result
     * without a null check.
     */
    public static String getRandomTickerMessage4En(int index) {
		// Ticker message
		String messageTickerEn = "";
		// Every case assigns and breaks, so the string set in a case is exactly what is returned
		// below; a missing break would let the next case overwrite the text.
		switch(index) {
		case 1:
			// The message text is passed through unchanged, including trailing spaces and
			// full-width punctuation, so any trimming or layout is up to the view that shows it.
			messageTickerEn = "If you want to meet with a boss monster,if you use the Blowing Horn of Summoning.";
		    break;

		case 2:
			messageTickerEn = "The person who pointed to the fatal single blow and the person who caught boss monster get a more treasure bag.";
		    break;

		case 3:
			messageTickerEn = "Get Meat of the boss monster when a hig rank wins a prize by boss monster ranking.Do you give Meat to me? Thank....I am not a boss monster!!";
		    break;

		case 4:
			messageTickerEn = "You scout guild in an open space if you want to become strong！・・・But look for a partner appropriate for its status.";
		    break;

		case 5:
			messageTickerEn = "A time limit of the guild member is 48 hours！It is two days.";
		    break;

		case 6:
			messageTickerEn = "When a high rank wins a prize by ranking, you get a prize and the prize money.";
		    break;

		case 7:
			messageTickerEn = "You can obtain acting power analepticum from Capsule VendingⅡ if you want to restore acting power.";
		    break;

		case 8:
			messageTickerEn = "It becomes easy to understand that you name a tamed monster.By the way, my killer machine is called Christina!! ";
		    break;

		case 9:
			messageTickerEn = "You can exercise cooperation by the combination of monsters.";
		    break;

		case 10:
			messageTickerEn = "Get a hint when talk with a person in bars.";
		    break;

		case 11:
			messageTickerEn = "You have to have an adventure today, too. Do not forget it!";
		    break;

		case 12:
			messageTickerEn = "You may encounter a boss monster when you join the army.";
		    break;

		case 13:
			messageTickerEn = "The Free Capsule Vending is made once a day! It's a must!!";
		    break;

		case 14:
			messageTickerEn = "Play Free Capsule Vending when you click all the Capsule Vending displayed by Capsule Vending Ticket Mail.";
		    break;

		case 15:
			messageTickerEn = "Do Free Capsule Vending when collect Friendship Points 100. ";
		    break;

		case 16:
			messageTickerEn = "Get Friendship Points by sending a In-Game Mail, making a note on a message board & a bulletin board,supporting somebody and whispering";
		    break;

		case 17:
			messageTickerEn = "If you want get more luxurious items,you make Non-redemption setting";
		    break;

		case 18:
			messageTickerEn = "Obtain a medal of the King if you want to get a precious item in a medal exchange! Huhu, the King is generous♪　and I am slender♪";
		    break;

		case 19:
			messageTickerEn = "Get a flash game ticket when you do a PELDAVIO Registration. ";
		    break;

		case 20:
			messageTickerEn = "Get G, an experience point, Meat, a flash game ticket, the optional equipment, special material when You paid registration.";
		    break;

		case 21:
			messageTickerEn = "Get G, an experience point, a flash game ticket when you register free. ";
		    break;

		case 22:
			messageTickerEn = "Meat, the optional equipment, special material may be available when you register free.";
		    break;

		case 23:
			messageTickerEn = "Give it to a monster if you get Meat Oh, do you give Meat to me? Thank・・・I'm not the monster!!";
		    break;

		case 24:
			messageTickerEn = "You become able to register in many sites when make Non-redemption setting！";
		    break;

		case 25:
			messageTickerEn = "Redemption rate is 1JPY=10G.";
		    break;

		case 26:
			messageTickerEn = "You can realize it when accumulate more than 31050G.";
		    break;

		case 27:
			messageTickerEn = "You should do PELDAVIO registration if you want to accumulate G early.";
		    break;

		case 28:
			messageTickerEn = "There are various merits when you make Non-redemption setting.";
		    break;

		case 29:
			messageTickerEn = "The person who wants to realize it should read 'how to save G'";
		    break;

		case 30:
			messageTickerEn = "The final day of the monthly ranking is 5:00 p.m. of the day before on the end of the month ";
		    break;

		case 31:
			messageTickerEn = "Win ranking and get a prize and the prize money. If you win,give me 10% of the prize money♪ ";
		    break;

		case 32:
			messageTickerEn = "You may win ranking when enter the army. ";
		    break;

		case 33:
			messageTickerEn = "Beginner Most Earned Gold Ranking is recommended for a beginner. huhuhu,become a man appropriate for me early.";
		    break;

		case 34:
			messageTickerEn = "The number of times of Free Capsule Vending increases when you click Capsule Vending Ticket Mail!";
		    break;

		case 35:
			messageTickerEn = "A battle ticket is available when you tap a Battle Invitation Mail! ";
		    break;

		case 36:
			messageTickerEn = "When you want to come back to the top page, you tap a logo of PELDAVIO.";
		    break;

		case 37:
			messageTickerEn = "You check the news by all means and check the my cute face every day!";
		    break;

		// Entries 37 and 38 hold identical text, so that message is drawn twice as often as any
		// other one under a uniform index.
		case 38:
			messageTickerEn = "You check the news by all means and check the my cute face every day!";
		    break;

		case 39:
			messageTickerEn = "You should confirm email BOX if you want to see the email from other users.";
		    break;

		case 40:
			messageTickerEn = "If G is short, you can purchase it in PELDAVIO bank";
		    break;

		case 41:
			messageTickerEn = "Every time you get three login stamp,can get an item";
		    break;

		case 42:
			messageTickerEn = "You can buy weapons or armor with 2000G or by introducing a friend.";
		    break;

		case 43:
			messageTickerEn = "New weapons and armor are added every time you improve two levels.";
		    break;

		case 44:
			messageTickerEn = "You can check your current armament on the Status page.";
		    break;

		case 45:
			messageTickerEn = "Weapons increase your Strength, and armor increases your Defence.";
		    break;

		case 46:
			messageTickerEn = "You can get shoes by using the Capsule Vending";
		    break;

		case 47:
			messageTickerEn = "You can gain helmets at the PELDAVIO dungeon.";
		    break;

		case 48:
			messageTickerEn = "You’ll gain optional equipment if you’re lucky when you do a PELDAVIO Registration.";
		    break;

		case 49:
			messageTickerEn = "The optional equipment that you can gain changes every two levels.";
		    break;

		case 50:
			messageTickerEn = "The optional armament available to buy differs by profession.";
		    break;

		case 51:
			messageTickerEn = "If you equip the highest level equipment for your current level, the armament name will turn pink.";
		    break;

		case 52:
			messageTickerEn = "The very strongest armament will have its name in red.";
		    break;

		case 53:
			messageTickerEn = "You can check the strength of your equipment by tapping “Check weapon and equipment level” on your Status page.";
		    break;

		case 54:
			messageTickerEn = "Weapons will increase your Strength. It’s just the basics of battle.…I do not fight！";
		    break;

		case 55:
			messageTickerEn = "Attack is the best defense. You’re going to want the best weapon you can get.";
		    break;

		case 56:
			messageTickerEn = "As your level increases, you’ll be able to equip stronger weapons.";
		    break;

		case 57:
			messageTickerEn = "By moving up the profession ladder, you can handle more powerful weapons.";
		    break;

		case 58:
			messageTickerEn = "Armor increases your Defence. Like a weapon, it is important in battle.";
		    break;

		case 59:
			messageTickerEn = "Build on armament from the weakest first. It’s not possible to get the best armament from the start.";
		    break;

		case 60:
			messageTickerEn = "If you have the best weapon and armor for your level, you can defeat most monsters.";
		    break;

		case 61:
			messageTickerEn = "That grumpy old man will be really happy if you buy something.";
		    break;

		case 62:
			messageTickerEn = "Lets move right along to the Hunt and Battle modes！　・・・?But look for a partner appropriate for its status.";
		    break;

		case 63:
			messageTickerEn = "A new weapon or armor will give your mind and soul a lift！";
		    break;

		case 64:
			messageTickerEn = "You can buy Tactic Manuals, Seeds, Flowerpots and Eggs at the item shop.";
		    break;

		case 65:
			messageTickerEn = "The basics of enhancement are Seeds。It is the basics of the reinforcement method.";
		    break;

		case 66:
			messageTickerEn = "You can buy the same number of Seeds as your level.";
		    break;

		case 67:
			messageTickerEn = "The more Seeds you swallow, the more effect it has so it’s better to take ten Seeds at a time. ";
		    break;

		case 68:
			messageTickerEn = "It is only PELDAVIO league that you can use a 『Tactic Manual』.";
		    break;

		case 69:
			messageTickerEn = "Once you buy a Flowerpot, make it grow by watering it and see the improvement on your Status page.";
		    break;

		case 70:
			messageTickerEn = "If you don’t water the plants in a Flowerpot for three days, they die so be careful.";
		    break;

		case 71:
			messageTickerEn = "Feed and nurture a monster egg and it will become a powerful partner to fight along side you. ";
		    break;

		case 72:
			messageTickerEn = "You can split your friendly monsters into Egg Monsters, Rare Egg Monsters, Battle Hunter Monsters and Combined Monsters.";
		    break;

		case 73:
			messageTickerEn = "There are lots of special Seeds that you can’t buy at the item shop. ";
		    break;

		case 74:
			messageTickerEn = "The Seeds sold at the item shop depend on your current level. ";
		    break;

		case 75:
			messageTickerEn = "I sell Power Seeds, Defense Seeds and Speed Seeds by item shop.";
		    break;

		case 76:
			messageTickerEn = "A Source Seed is a very valuable thing indeed. ";
		    break;

		case 77:
			messageTickerEn = "I grind a Capsule Vending or purchase a seed or am troubled.";
		    break;

		case 78:
			messageTickerEn = "The effect of the Seeds increases the more you eat them, so it is an essential item for anyone wanting to become stronger.";
		    break;

		case 79:
			messageTickerEn = "You’ll be confused by the sheer number but if you want to know more about the monsters, you should ask at the Square.";
		    break;

		case 80:
			messageTickerEn = "The monster you raise from an egg has a second stage of maturity";
		    break;

		case 81:
			messageTickerEn = "You might be able to work out what type of monster will hatch from the egg’s name. ";
		    break;

		case 82:
			messageTickerEn = "The type of monster born is in the hands of the fates.Love it. But it is me to be the prettiest ";
		    break;

		case 83:
			messageTickerEn = "It takes time to develop a Flowerpot so you should decide what sort of Flowerpot you’re going to have. ";
		    break;

		case 84:
			messageTickerEn = "You need to water your Flowerpot once a day for it to grow properly.";
		    break;

		case 85:
			messageTickerEn = "There are so many different types of Flowerpot, it can be hard to choose! ";
		    break;

		case 86:
			messageTickerEn = "It’s really horrible when a Flowerpot wilts………I have nothing to do with me！ ";
		    break;

		case 87:
			messageTickerEn = "The wilted flowerpots appear over your avatar, so if there aren’t any there, you’re good!";
		    break;

		case 88:
			messageTickerEn = "If you get to the top of the PELDAVIO League, you will have a trophy instead of a Flowerpot.";
		    break;

		case 89:
			messageTickerEn = "No matter how many Flowerpots you buy, you only need to water them once a day.";
		    break;

		case 90:
			messageTickerEn = "The stuff sold at the item shop will really help you out! ";
		    break;

		case 91:
			messageTickerEn = "And they’ll keep getting new items in!";
		    break;

		case 92:
			messageTickerEn = "You’ll always want to pick up the old lady’s recommendations.";
		    break;

		case 93:
			messageTickerEn = "Shall we go to the Weapon Store next?";
		    break;

		case 94:
			messageTickerEn = "You can take on various User Battles at the Arena.";
		    break;

		case 95:
			messageTickerEn = "User Battles are exciting! Do your best to not lose against a rival!";
		    break;

		case 96:
			messageTickerEn = "You can find the Arena’s battle results in “Current Battles” on the TOP Page.";
		    break;

		case 97:
			messageTickerEn = "Night and day, there are battles to the death taking place at the Arena.";
		    break;

		case 98:
			messageTickerEn = "I get excited when I come to the arena.";
		    break;

		case 99:
			messageTickerEn = "The PELDAVIO Royal is an endurance battle where you fight until your stamina runs out..";
		    break;

		case 100:
			messageTickerEn = "You recover one stamina every 3 minutes. It takes 5 hours to recover 100 points.";
		    break;

		case 101:
			messageTickerEn = "I think you should log in at least once every five hours so that you don’t waste any of your stamina. ";
		    break;

		case 102:
			messageTickerEn = "Your Royal opponent will come from the same group as your Gold Battle opponent. ";
		    break;

		case 103:
			messageTickerEn = "In the PELDAVIO League, you compete for popularity. If you are aiming to be the champion, one defeat can prove fatal.";
		    break;

		case 104:
			messageTickerEn = "PELDAVIO League is a long stretch consisting of 3 battles per day for 30 days. Complacency will be your greatest opponent.";
		    break;

		case 105:
			messageTickerEn = "The “Other Profession Tactics” sold at the item shop will really help you. Please use as necessary.";
		    break;

		case 106:
			messageTickerEn = "The special move skill sold at the item shop is powerful.";
		    break;

		case 107:
			messageTickerEn = "What is the strongest profession? I don't know♪";
		    break;

		case 108:
			messageTickerEn = "I don’t think I have to tell you... But don’t write anything that will make people feel uncomfortable or sad. That’s just mean. ";
		    break;

		case 109:
			messageTickerEn = "You can bring your strongest monsters with you to the Gold Battle Duel for a great fight!";
		    break;

		case 110:
			messageTickerEn = "Status increase more when you have a collect item！ ";
		    break;

		case 111:
			messageTickerEn = "If you can pull off a super critical move, it is possible to defeat your opponent far stronger than you.";
		    break;

		case 112:
			messageTickerEn = "It is called a Party Battle, but you can still take part even if you don’t have any party members.";
		    break;

		case 113:
			messageTickerEn = "Do you know the party battle ranking?";
		    break;

		case 114:
			messageTickerEn = "The prize for top place at the Party Battle Ranking is 10,000G. Get into the top ten and you’ll receive a Friendship Seed.";
		    break;

		case 115:
			messageTickerEn = "The Friendship Seed increases your status by the same number of friends you have introduced. I’m a Seed Collector so I want to get them anyway I can.";
		    break;

		case 116:
			messageTickerEn = "The Party Battle ranking is open to anyone who made an introduction during the month.";
		    break;

		case 117:
			messageTickerEn = "In a Army Battle, all members of the Army are targets so make sure you enter.";
		    break;

		case 118:
			messageTickerEn = "In a Army Member Battle, a victory will gain you 3 points. By attacking and waiting, it is possible to get 6 points.";
		    break;

		case 119:
			messageTickerEn = "In a Army Member Battle, other Army members will come to your aid so it is possible to win against a powerful opponent.";
		    break;

		case 120:
			messageTickerEn = "Aim at the strongest army with Army members♪ ";
		    break;

		case 121:
			messageTickerEn = "Even in the Army Member Battle, monsters will come as reinforcement for you.";
		    break;

		case 122:
			messageTickerEn = "Because you became strong, do I not need advice of my love?";
		    break;

		case 123:
			messageTickerEn = "Do you intend to fight a series of battles?You've got a lot of guts.";
		    break;

		case 124:
			messageTickerEn = "Do you seem to want to stand in the top of the royal?♪ ";
		    break;

		case 125:
			messageTickerEn = "Your win percentage doesn’t mean anything in Royal. You need physical strength to fight through.";
		    break;

		case 126:
			messageTickerEn = "My weight is three apples！………It's a joke.";
		    break;

		case 127:
			messageTickerEn = "「Know your opponent, know yourself and you will fear nothing.";
		    break;

		case 128:
			messageTickerEn = "You ask me about PELDAVIO!! I can teach you anything.";
		    break;

		case 129:
			messageTickerEn = "By cheering on your opponents or leaving a message after the battle, you’ll increase your network. ";
		    break;

		case 130:
			messageTickerEn = "Get angry when  lose in battle.Do you revenge it?";
		    break;

		case 131:
			messageTickerEn = "You go to revenge it again!!";
		    break;

		case 132:
			messageTickerEn = "Sometimes you should retreat. You also need time to recharge. ";
		    break;

		case 133:
			messageTickerEn = "You may sometimes lose. Don't worry about it.Please don't be so sad. Cheer up!";
		    break;

		case 134:
			messageTickerEn = "Enhancing your status, raising monsters, change of tactics... There’s a lot you can do!";
		    break;

		case 135:
			messageTickerEn = "The best thing about the Training Ground is being able to battle it out with lots of different users.";
		    break;

		case 136:
			messageTickerEn = "If you got the hang of it by practice battle,You may win by practice.";
		    break;

		case 137:
			messageTickerEn = "I who is a goddess of a victory am near you.";
		    break;

		case 138:
			messageTickerEn = "I don’t recommend rubbing it in the face of your Gold Battle opponent when you win. Have fun!";
		    break;

		case 139:
			messageTickerEn = "You can check your Gold Battle history using the Battle Overview button on the Status page.";
		    break;

		case 140:
			messageTickerEn = "Don't be that depressed because you lost by battle.！Wait for the next chance！";
		    break;

		case 141:
			messageTickerEn = "You are glad if you get wonderful note and comment.Don't forget to reply";
		    break;

		case 142:
			messageTickerEn = "Enhancing party members will have a positive effect on group performance.";
		    break;

		case 143:
			messageTickerEn = "As for Army Member Battle, no one will know what the result will be.";
		    break;

		case 144:
			messageTickerEn = "Accumulation of daily Victory points will lead to a higher rank in Army Battle. ";
		    break;

		case 145:
			messageTickerEn = "You aim at the army war winning prize!!";
		    break;

		case 146:
			messageTickerEn = "You can take a look and check the information on Armys as they arrive";
		    break;

		case 147:
			messageTickerEn = "You can also set up alliances at the Army Management Office.";
		    break;

		case 148:
			messageTickerEn = "When you want to know about army, you check 『How to administration to army』.";
		    break;

		case 149:
			messageTickerEn = "You can see know-how on running Armys by reading the section on “Running a Army.”";
		    break;

		// Entries 147 and 150 hold identical text, so that message is also drawn twice as often
		// under a uniform index.
		case 150:
			messageTickerEn = "You can also set up alliances at the Army Management Office.";
		    break;

		case 151:
			messageTickerEn = "You should check on Army applicants often. ";
		    break;

		case 152:
			messageTickerEn = "E-money is processed in real-time 24 hours a day, so it’s very convenient! ";
		    break;

		case 153:
			messageTickerEn = "E-money doesn’t have any handling fees!";
		    break;

		case 154:
			messageTickerEn = "You can buy e-money at your local convenience store 24 hours a day.";
		    break;

		case 155:
			messageTickerEn = "Don’t worry about remembering all of this. All of the payment methods are described on the next page.";
		    break;

		case 156:
			messageTickerEn = "The first time you pay by credit card, you’ll have to answer some questions. But each time after that will be much quicker! ";
		    break;

		case 157:
			messageTickerEn = "If you have internet banking, Pay-easy makes it simple!";
		    break;

		case 158:
			messageTickerEn = "You can redeem to Paypal!";
		    break;

		case 159:
			messageTickerEn = "Paying through your cell phone provider is easy!";
		    break;

		case 160:
			messageTickerEn = "If you have an purchase item, you will get a boxed lunch and feed on the first day of the month.";
		    break;

		case 161:
			messageTickerEn = "The bonus you receive in the purchase item increases according to the price plan. ";
		    break;

		case 162:
			messageTickerEn = "You can only sign up for the purchase item once a month so please be careful. ";
		    break;

		case 163:
			messageTickerEn = "Get an item in PELDAVIO Capsule Vending.♪ ";
		    break;

		case 164:
			messageTickerEn = "There are also killer-type weapons specially effective on Goldman, EXP Girl and Mimic.";
		    break;

		case 165:
			messageTickerEn = "You can create a Battle History Certificate once a day, and status goes up every time you carve. It’s a fantastic item.";
		    break;

		case 166:
			messageTickerEn = "The Book of Prophecy will tell you how many experience points you need for the next level.";
		    break;

		case 167:
			messageTickerEn = "The Collect Items you get from Capsule Vending can really help you out in User Battles.";
		    break;

		case 168:
			messageTickerEn = "If you eat a boxed lunch, you can go on an adventure one more time";
		    break;

		case 169:
			messageTickerEn = "Please note that the final Collect Item can only be obtained via the PELDAVIO dungeon ";
		    break;

		case 170:
			messageTickerEn = "With a “Master of Determination,” it’s easier you go for Determined Shot in a Monster Battle.";
		    break;

		case 171:
			messageTickerEn = "You can also gain accessories like shoes in the Capsule Vending!";
		    break;

		case 172:
			messageTickerEn = "For every turn of the Capsule Vending, you gain a King’s stamp.";
		    break;

		case 173:
			messageTickerEn = "You can get a Gale Seed and Root Seed from the Capsule Vending";
		    break;

		case 174:
			messageTickerEn = "God! Please let me worship a rare item.";
		    break;

		case 175:
			messageTickerEn = "You can unite monsters by using Potion of Fusion that you can get from Capsule Vending.";
		    break;

		case 176:
			messageTickerEn = "You can change unwanted items to not appear in the game settings and item settings on your Account Management.";
		    break;

		case 177:
			messageTickerEn = "There are lots of different types Collect Items... Try to find them all!";
		    break;

		case 178:
			messageTickerEn = "A Capsule Vending can give you items to speed you up such as Shoes or Gale Seeds. ";
		    break;

		case 179:
			messageTickerEn = "You can get the Super Human Strength Seed or the Impregnable Seed from PELDAVIO Dungeon.";
		    break;

		case 180:
			messageTickerEn = "The Immortality Egg will open to reveal a Phoenix!";
		    break;

		case 181:
			messageTickerEn = "The Reaper Egg gives birth to a Reaper, just like it sounds! I don’t like scary things! ";
		    break;

		case 182:
			messageTickerEn = "The Stone Egg gives birth to Medusa. It’s not true that she changes you to stone if you look in to her eyes, is it?";
		    break;

		case 183:
			messageTickerEn = "A Three Face Egg gives birth to an Asura.";
		    break;

		case 184:
			messageTickerEn = "Elves come out of Forest Eggs! Elves are so cute when they’re kids.";
		    break;

		case 185:
			messageTickerEn = "The more Collect Items you have, the more powerful and more resonating items will come into your possession.";
		    break;

		case 186:
			messageTickerEn = "An Ancient Egg is a longed-for item but not easy to collect, requiring 100 medals.";
		    break;

		case 187:
			messageTickerEn = "A Medal-growing Flowerpot grows medals, but it will be heartbreaking if it dies.";
		    break;

		case 188:
			messageTickerEn = "Shards lift your status by 50. Getting them is easy, enhancing them makes them better.";
		    break;

		case 189:
			messageTickerEn = "When you change an item for a medal,you are glad.";
		    break;

		case 190:
			messageTickerEn = "“Bell”, “Perfume” and “Feather” increase stats by 1%. The higher your status, the more effective it is.";
		    break;

		case 191:
			messageTickerEn = "A rare item seems to be available when you search for the field";
		    break;

		case 192:
			messageTickerEn = "You can get Collect Items in the Dungeon or playing the Capsule Vending. This is a superior item that can become a Damage Source in a User Battle.";
		    break;

		case 193:
			messageTickerEn = "A Profession Change Items to change to a top position such as King, Samurai or Clown.";
		    break;

		case 194:
			messageTickerEn = "King Items can be exchanged for medals.";
		    break;

		case 195:
			messageTickerEn = "Your Seeds and Medals are displayed in the item field. Medals are a record of your achievements in Army battles.";
		    break;

		case 196:
			messageTickerEn = "The number of Seeds shows the number taken as your current profession. So if you change professions, don’t panic when they go down.";
		    break;

		case 197:
			messageTickerEn = "Items that are necessary to continue the story are shown in the Key Item field.";
		    break;

		case 198:
			messageTickerEn = "If you run away from a monster that you don’t think you can defeat, it may explode!";
		    break;

		case 199:
			messageTickerEn = "Do you know Goldman? ";
		    break;

		case 200:
			messageTickerEn = "Somewhere in the world there is an item, which makes a Determined Shot come easier.";
		    break;

		case 201:
			messageTickerEn = "You can check those you’ve defeated in the Monster Book.";
		    break;

		case 202:
			messageTickerEn = "There are some monsters that will join you once you’ve defeated them.";
		    break;

		case 203:
			messageTickerEn = "You　are glad when meet with an EXP girl ♪ ";
		    break;

		case 204:
			messageTickerEn = "Sometimes the EXP Girl and Goldman appear together.";
		    break;

		case 205:
			messageTickerEn = "As your level increases, the monsters you battle get tougher.";
		    break;

		case 206:
			messageTickerEn = "They say there are also some demon monsters out there... That’s kinda scary.";
		    break;

		case 207:
			messageTickerEn = "There is a monster！You defeat it！ ";
		    break;

		case 208:
			messageTickerEn = "I like looking at a monster book and the catalogue of the brand.";
		    break;

		case 209:
			messageTickerEn = "There are more than 50 trainers in total.";
		    break;

		case 210:
			messageTickerEn = "Instructor Tataro and Instructor Sullivan are a nice man and wife.";
		    break;

		case 211:
			messageTickerEn = "You want tips to succeed at training? I don't know!! I know only how to success your love.";
		    break;

		case 212:
			messageTickerEn = "You say I do not resemble Jareda at all.The good looks are inherited！ ";
		    break;

		case 213:
			messageTickerEn = "There seems to be a cheerleader in an instructor♪ ";
		    break;

		case 214:
			messageTickerEn = "I hate lonly so join the army！Let's enjoy with friends ";
		    break;

		case 215:
			messageTickerEn = "Advise a beginner at a schooland become a respected person.";
		    break;

		case 216:
			messageTickerEn = "Let's pay more attention to upbringing of the member.";
		    break;

		case 217:
			messageTickerEn = "I'm Jarenu!!I'm a daughter of entertainer Jareda  of the PELDAVIO legend.";
		    break;

		case 218:
			messageTickerEn = "Joining a Army will give you lots of friends and you’ll enjoy PELDAVIO even more! ";
		    break;

		case 219:
			messageTickerEn = "Why do you not love me? I am with you everyday....";
		    break;

		case 220:
			messageTickerEn = "I can speak the foreign language！Do you want to hear my singing?";
		    break;

		case 221:
			messageTickerEn = "I want to sing a song in today♪";
		    break;

		case 222:
			messageTickerEn = "By training newbies, it revitalizes the Army and gets you gold so it’s a win-win situation.";
		    break;

		case 223:
			messageTickerEn = "These clothes are special order products of the famous designer";
		    break;

		case 224:
			messageTickerEn = "Let's play a game saying my favorite place！First,good looks.Second,singing voice......";
		    break;

		case 225:
			messageTickerEn = "Since I am sleepy, I am going to sleep.Wake me up five minutes later.Like Snow White......";
		    break;

		case 226:
			messageTickerEn = "I advice a lot because I feel good today！";
		    break;

		// Out-of-range indexes return here directly instead of breaking, giving the same empty
		// string the variable was initialised with.
		default:
			return "";
		}

        // Only reached from a matched case, so the value here is always one of the 226 fixed
        // messages.
        return messageTickerEn;
    }

}
