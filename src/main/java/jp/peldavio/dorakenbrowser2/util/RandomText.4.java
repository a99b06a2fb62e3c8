package jp.peldavio.dorakenbrowser2.util;

/**
 * Holds the fixed English ticker texts, one per integer key, so the ticker can show a tip picked
 * by number. The class keeps no state, and its one method can be called from any thread without
 * setup.
 */
public class RandomText {

    // Returns the English ticker message for the given index, or an empty string for an unknown index.
    public static String getRandomTickerMessage2En(int random) {
        // Starts as an empty string rather than null, so callers can always concatenate or measure
        // the result. An index with no case still yields a usable, zero-length value.
        String result = "";
        // The keys run without gaps from 1 to 229 inclusive, which makes 229 distinct texts. An
        // index of 0, any negative number or anything above 229 falls through to the empty result.
        // A random source must therefore produce 1..229. For example, nextInt(229) + 1 gives 1 to
        // 229, while nextInt(229) alone gives 0 to 228 and would show an empty ticker about once
        // in 229 draws and never reach key 229.
        switch (random) {
            // Each case only assigns and breaks, so no text depends on another and cases can be
            // reordered freely. Deleting a break makes the following case overwrite the text, so
            // the lower index would then show its neighbour's message.
            case 1:
                result = "If you'd like to encounter boss monster, it's better to use 'Blowing Horn of Summoning'.";
                break;
            case 2:
                result = "The adventurer who captures boss monster, and the adventurer who deliver a final blow can get more treasure bag";
                break;
            case 3:
                // The figure here is a shown rank outcome only; no game rule in this class
                // computes it.
                result = "When you win the high rank a prize by the Army Most Won Boss Battle Ranking, you can get the Dragon's meat!";
                break;
            case 4:
                result = "If you want to strengthen, you should do guild scouting at a square";
                break;
            case 5:
                result = "Be careful because limit time of the guild member is 48 hours.";
                break;
            case 6:
                // The rate text is fixed. At 10G = 1 yen, the 31050 gold minimum quoted in case 27
                // equals 3105 yen. Editing one of these two texts alone leaves the other quoting a
                // value from a different rule set.
                result = "When you win dominance by a rank, you can win a prize with a reward!";
                // This threshold lives only inside the string, and no check in this class enforces
                // it. Changing the real limit means editing the text by hand.
                break;
            case 7:
                result = "If you'd like to recover an stamina, you should play capsule machine2 and get Stamina Potion.";
                break;
            // The deadline is plain text with a fixed time zone. Nothing here adjusts it for the
            // device locale or clock.
            case 8:
                result = "If you name a fellow monster, when choosing, it becomes easy to understand!";
                break;
            case 9:
                result = "If you'd like to recover an stamina, you should play capsule machine2 and get Stamina Potion.";
                break;
            case 10:
                result = "You can make cooperation actuated by combination of a monster!";
                break;
            case 11:
                result = "When you talk with a person at a bar, they give a hint to you!";
                break;
            case 12:
                result = "It's possible to advance a story by today's adventure!";
                break;
            case 13:
                result = "When you have joined army, you encounter boss monster sometimes.";
                break;
            case 14:
                result = "You can play a Free Capsule Vending once a day.";
                break;
            case 15:
                result = "When you clicking accesses all sites displayed in mail, a further free click can be done once.";
                break;
            case 16:
                // The Friendship Point threshold is display text only. Nothing in this method
                // reads or compares points.
                result = "When you save Friendship Point in 100PT, you can play more Free Capsule Vending once again.";
                break;
            case 17:
                // The text ends after "and " with trailing space, so the ticker shows exactly
                // that. Any later wording has to be written into the literal.
                result = "You write tweet,  support other venturer and ";
                break;
            case 18:
                result = "If you'd like to do the item you can have luxuriously, you should set as 'without Excange'!";
                break;
            case 19:
                result = "If you'd like to get a valuable item at a medal exchange shop, you have to get 'King Medal'!";
                break;
            case 20:
                result = "You can get The Flash Game Ticket if you do PELDAVIO regisiration!";
                break;
            case 21:
                result = "You can get gold, EXP, feeds, Flash Game Ticket, Optional Equipment and Special Material when you register with a pay site!";
                break;
            case 22:
                result = "You can get Gold, EXP and Flash Game Ticket when you register with free site.";
                break;
            case 23:
                result = "If you are lucky, You can get Meat, Optional Equipment and Special Material when you register with free site!";
                break;
            case 24:
                result = "When you get Meat, it's good to give Meat!";
                break;
            case 25:
                result = "The site you can register increases when you change to the setting that you don't change money！";
                break;
            case 26:
                result = "The Redemption rate is 10G=1YEN!";
                break;
            case 27:
                result = "You cannot exchange if you do not save at least 31050 gold!";
                break;
            case 28:
                result = "If you'd like to seve gole early, it't good to register with free site in PELDAVIO Regisration!";
                break;
            case 29:
                result = "You'll have many advantages if you change to the setting that you don't change money!";
                break;
            case 30:
                result = "If you want to exchange, I recommend you to read 'How to save gold' in 'More enjoy PELDAVIO' of 'Othere category'.";
                break;
            case 31:
                // The next texts reuse the same figures; keep them consistent with each other when
                // one is edited.
                result = "The deadline of the monthly ranking is 5 p.m.(JST) the day before of the end of the month!";
                break;
            // The two figures agree with each other: one stamina every 3 minutes over 100 points
            // is 300 minutes, which is 5 hours. Case 104's advice to log in every five hours rests
            // on the same number, so changing the rate means editing 103 and 104 together.
            case 32:
                result = "Let's win the ranking and get the gold and prize!";
                break;
            case 33:
                // 3 battles per day for 30 days is 90 League battles. The number is stated only in
                // the text.
                result = "The chance to win the ranking extends when you enter the army!";
                break;
            case 34:
                result = "I recommend the Beginner Most Earned Gold Ranking to beginners who have just joined PELDAVIO.";
                break;
            case 35:
                result = "The frequency of a free capsul machine increases, when you tap the 'Capsule Vending Ticket Mail'！";
                break;
            case 36:
                result = "You can get Battle Ticket, when you tap 'Battle Invitation Mail'!";
                // The prize amount and top-ten cutoff are literal text. The reward logic is not
                // driven by this value.
                break;
            case 37:
                result = "Tap the logo of PELDAVIO when you want to back to the TOP page!";
                break;
            // Three points for a victory, and six by both attacking and waiting, means the waiting
            // part is also worth three. Both figures sit only in this string.
            case 38:
                result = "Check information!";
                break;
            case 39:
                result = "Check information!";
                break;
            case 40:
                result = "Don't neglect confirmation of mail BOX!";
                break;
            case 41:
                result = "If you'd like to earn gold, I recommend you PELDAVIO registration!";
                break;
            case 42:
                result = "If you don't have enough gold, you can purchase it in PELDAVIO Bank.";
                break;
            case 43:
                result = "You can sometimes get the battle ticket and the challenge right of Free Capsule Vending when you log in！";
                break;
            case 44:
                result = "Whenever three login stamps collect, you can get an item！";
                break;
            case 45:
                // Some literals contain typographic quotes, apostrophes and full-width exclamation
                // marks. They are ordinary characters in the Java source and need the file to be
                // read with the encoding it was saved in.
                result = "You can buy weapons or armor with 2000G or by introducing a friend.";
                break;
            case 46:
                result = "New weapons and armor are added every time you improve two levels.";
                break;
            case 47:
                result = "Check your current armament on the Status page.";
                break;
            case 48:
                result = "Weapons increase your Strength, and armor increases your Defence.";
                break;
            case 49:
                result = "You can get shoes by using the Capsule Vending.";
                break;
            case 50:
                result = "You can gain helmets at the PELDAVIO dungeon.";
                break;
            case 51:
                result = "You’ll gain optional equipment if you’re lucky when you do a PELDAVIO Registration.";
                break;
            case 52:
                result = "The optional equipment that you can gain changes every two levels.";
                break;
            case 53:
                result = "The optional armament available to buy differs by profession.";
                break;
            case 54:
                result = "If you equip the highest level equipment for your current level, the armament name will turn pink.";
                break;
            case 55:
                result = "The very strongest armament will have its name in red I’ve heard...";
                break;
            case 56:
                result = "You can check the strength of your equipment by tapping “Check weapon and equipment level” on your Status page.";
                break;
            case 57:
                result = "Weapons will increase your Strength. It’s just the basics of battle.";
                break;
            case 58:
                result = "Attack is the best defense. You should want the best weapon you can get.";
                break;
            case 59:
                result = "As your level increases, you’ll be able to equip stronger weapons.";
                break;
            case 60:
                result = "By moving up the profession ladder, you can handle more powerful weapons. Change professions as soon as you can.";
                // The 100-medal cost is literal text and is not checked against any count here.
                break;
            case 61:
                // The status gain of 50 is part of the message only.
                result = "Armor increases your Defence. Like a weapon, it is important in battle.";
                break;
            // The 1% figure scales with the player's status, so its effect grows as status rises.
            // For example, it adds 10 at a status of 1000 and 20 at 2000; the text states this,
            // and nothing here computes it.
            case 62:
                result = "Build on armament from the weakest first. It’s not possible to get the best armament from the start.";
                break;
            case 63:
                result = "If you have the best weapon and armor for your level, you can defeat most monsters.";
                break;
            case 64:
                result = "That grumpy old man will be really happy if you buy something.";
                break;
            case 65:
                result = "Lets move right along to the Hunt and Battle modes.";
                break;
            case 66:
                result = "My feeling becomes exalted when I watch a new weapon and protective gear.";
                break;
            case 67:
                result = "You can buy Tactic Manuals, Seeds, Flowerpots and Eggs at the item shop.";
                break;
            case 68:
                // The trainer count is written as "more than 50" and is not derived from any list
                // in this class.
                result = "The basics of enhancement are Seeds. You should tread the noble path.";
                break;
            case 69:
                result = "You can buy the same number of Seeds as your level.";
                break;
            case 70:
                result = "The more Seeds you swallow, the more effect it has so it’s better to take ten Seeds at a time.";
                break;
            case 71:
                result = "You can use Tactic Manuals during battles in the PELDAVIO league. Don’t forget this!";
                break;
            case 72:
                result = "Once you buy a Flowerpot, make it grow by watering it and see the improvement on your Status page.";
                break;
            case 73:
                result = "If you don’t water the plants in a Flowerpot for three days, they die so be careful.";
                break;
            // This is the highest key. A new text appended as case 230 is only shown if whatever
            // picks the index also widens its range to include 230.
            case 74:
                result = "Feed and nurture a monster egg and it will become a powerful partner to fight along side you.";
                break;
            case 75:
                result = "You can split your friendly monsters into Egg Monsters, Rare Egg Monsters, Battle Hunter Monsters and Combined Monsters.";
                break;
            case 76:
                result = "There are lots of special Seeds that you can’t buy at the item shop.";
                break;
            case 77:
                result = "The Seeds sold at the item shop depend on your current level.";
                break;
            case 78:
                result = "You can buy Power Seeds, Defense Seeds and Speed Seeds.";
                break;
            case 79:
                result = "A Source Seed is a very valuable thing indeed.";
                break;
            case 80:
                result = "Resist the temptation of the Capsule Vending and purchase seeds. This is the soundest way to live.";
                break;
            case 81:
                result = "The effect of the Seeds increases the more you eat them, so it is an essential item for anyone wanting to become stronger.";
                break;
            case 82:
                result = "You’ll be confused by the sheer number but if you want to know more about the monsters, you should ask at the Square.";
                break;
            case 83:
                result = "The monster you raise from an egg has a second stage of maturity. For more details, why don’t you ask others on the forums?";
                break;
            case 84:
                result = "You might be able to work out what type of monster will hatch from the egg’s name.";
                break;
            case 85:
                result = "The type of monster born is in the hands of the fates. It’s not like the monster chose you either.";
                break;
            case 86:
                result = "It takes time to develop a Flowerpot so you should decide what sort of Flowerpot you’re going to have.";
                break;
            case 87:
                result = "You need to water your Flowerpot once a day for it to grow properly.";
                break;
            case 88:
                result = "There are so many different types of Flowerpot, it can be hard to choose!";
                break;
            case 89:
                result = "Did you wither a flowerpot? You, such a baby！";
                break;
            case 90:
                result = "The wilted flowerpots appear over your avatar, so if there aren’t any there, you’re good!";
                break;
            case 91:
                result = "If you get to the top of the PELDAVIO League, you will have a trophy instead of a Flowerpot.";
                break;
            case 92:
                result = "No matter how many Flowerpots you buy, you only need to water them once a day.";
                break;
            case 93:
                result = "The stuff sold at the item shop will really help you out!";
                break;
            case 94:
                result = "And they’ll keep getting new items in!";
                break;
            case 95:
                result = "You’ll always want to pick up the old lady’s recommendations.";
                break;
            case 96:
                result = "The old lady at the item shop is really nice!";
                break;
            case 97:
                result = "You can take on various User Battles at the Arena！";
                break;
            case 98:
                result = "User Battles are exciting! You should try the best.";
                break;
            case 99:
                result = "You can find the Arena’s battle results in “Current Battles” on the MY Page.";
                break;
            case 100:
                result = "Night and day, there are battles to the death taking place at the Arena.";
                break;
            case 101:
                result = "Blood stirring and body tingling, the Arena is a true warrior’s passion.";
                break;
            case 102:
                result = "The PELDAVIO Royal is an endurance battle where you fight until your stamina runs out.";
                break;
            case 103:
                result = "You recover one stamina every 3 minutes. It takes 5 hours to recover 100 points.";
                break;
            case 104:
                result = "I think you should log in at least once every five hours so that you don’t waste any of your stamina.";
                break;
            case 105:
                result = "Your Royal opponent will come from the same group as your Gold Battle opponent.";
                break;
            case 106:
                result = "In the PELDAVIO League, you compete for popularity. If you are aiming to be the champion, one defeat can prove fatal.";
                break;
            case 107:
                result = "PELDAVIO League is a long stretch consisting of 3 battles per day for 30 days. Complacency will be your greatest opponent.";
                break;
            case 108:
                result = "The “Other Profession Tactics” sold at the item shop will really help you. Please use as necessary.";
                break;
            case 109:
                result = "The special move skill sold at the item shop is powerful. You need the special move skill to take revenge on those ranked higher than you.";
                break;
            case 110:
                result = "What is the strongest profession? Don't ask me!";
                break;
            case 111:
                result = "I don’t think I have to tell you... But don’t write anything that will make people feel uncomfortable or sad. That’s just mean.";
                break;
            case 112:
                result = "You can bring your strongest monsters with you to the Gold Battle Duel for a great fight!";
                break;
            case 113:
                result = "Collect Items are the strongest items there are.";
                break;
            case 114:
                result = "If you can pull off a super critical move, it is possible to defeat your opponent far stronger than you.";
                break;
            case 115:
                result = "It is called a Party Battle, but you can still take part even if you don’t have any party members.";
                break;
            case 116:
                result = "The Party Battle applies to a separate ranking called Party Battle rankings.";
                break;
            case 117:
                result = "The prize for top place at the Party Battle Ranking is 10,000G. Get into the top ten and you’ll receive a Friendship Seed.";
                break;
            case 118:
                result = "The Friendship Seed increases your status by the same number of friends you have introduced. I’m a Seed Collector so I want to get them anyway I can.";
                break;
            case 119:
                result = "The Party Battle ranking is open to anyone who made an introduction during the month.";
                break;
            case 120:
                result = "In a Army Battle, all members of the Army are targets so make sure you enter.";
                break;
            case 121:
                result = "In a Army Member Battle, a victory will gain you 3 points. By attacking and waiting, it is possible to get 6 points.";
                break;
            case 122:
                result = "In a Army Member Battle, other Army members will come to your aid so it is possible to win against a strong opponent.";
                break;
            case 123:
                result = "You can enjoy achieving your goals together.This is supreme bliss.";
                break;
            case 124:
                result = "Even in the Army Member Battle, monsters will come as reinforcement for you.";
                break;
            case 125:
                result = "A brave leader with experience doesn’t need advice, right? Give it your best!";
                break;
            case 126:
                result = "Do you want to take a break? Or do you want to fight on?";
                break;
            case 127:
                result = "If you want to be at the top of Royal, you don’t have time to rest!";
                break;
            case 128:
                result = "Your win percentage doesn’t mean anything in Royal. You need physical strength to fight through.";
                break;
            case 129:
                result = "I appoint you my honorary follower. Thank me.";
                break;
            case 130:
                result = "Know your opponent, know yourself and you will fear nothing.This is the wonderful word.";
                break;
            case 131:
                result = "Is there a woman knowing PELDAVIO than me? No way!";
                break;
            case 132:
                result = "By cheering on your opponents or leaving a message after the battle, you’ll increase your network.";
                break;
            case 133:
                result = "Do you seek revenge...or accept defeat for now? It’s a real dilemma.";
                break;
            case 134:
                result = "There are some defeats when you just need to take revenge.";
                break;
            case 135:
                result = "Sometimes you should retreat. You also need time to recharge.";
                break;
            case 136:
                result = "If you fight 100 battles, you’re never going to win 100 times. Make sure this regret is engraved in your heart.";
                break;
            case 137:
                result = "Enhancing your status, raising monsters, change of tactics... There’s a lot you can do!";
                break;
            case 138:
                result = "The best thing about the Training Ground is being able to battle it out with lots of different users.";
                break;
            case 139:
                result = "Train first, train second, there is no third or fourth and fifth is to train.";
                break;
            case 140:
                result = "These small steps will add up to a long journey.";
                break;
            case 141:
                result = "I don’t recommend rubbing it in the face of your Gold Battle opponent when you win. Have fun!";
                break;
            case 142:
                result = "You can check your Gold Battle history using the Battle Overview button on the Status page.";
                break;
            case 143:
                result = "You have no time to be affected by a single victory or defeat. There’s lots to do.";
                break;
            case 144:
                result = "You should try and reply with something clever.";
                break;
            case 145:
                result = "Enhancing party members will have a positive effect on group performance.";
                break;
            case 146:
                result = "As for Army Member Battle, no one will know what the result will be.";
                break;
            case 147:
                result = "Accumulation of daily Victory points will lead to a higher rank in Army Battle.";
                break;
            case 148:
                result = "Let’s do our best tomorrow again! We want to be the top in the Army Battle!";
                break;
            case 149:
                result = "You can take a look and check the information on Armys as they arrive.";
                break;
            case 150:
                result = "You will see the Army ranks on the Army Strength Chart.";
                break;
            case 151:
                result = "Reading the Q&A regarding “What are Armys?” is a good place to start learning.";
                break;
            case 152:
                result = "You can see know-how on running Armys by reading the section on “Running a Army”.";
                break;
            case 153:
                result = "You can also set up alliances at the Army Management Office.";
                break;
            case 154:
                result = "You should check on Army applicants often.";
                break;
            case 155:
                result = "E-money is processed in real-time 24 hours a day, so it’s very convenient!";
                break;
            case 156:
                result = "E-money doesn’t have any handling fees...Tell it early！";
                break;
            case 157:
                result = "You can buy e-money at your local convenience store 24 hours a day.";
                break;
            case 158:
                result = "Don’t worry about remembering all of this. All of the payment methods are described on the next page.";
                break;
            case 159:
                result = "The first time you pay by credit card, you’ll have to answer some questions. But each time after that will be much quicker!";
                break;
            case 160:
                result = "If you have internet banking, Pay-easy makes it simple!";
                break;
            case 161:
                result = "You can Redeem to Paypal!!!";
                break;
            case 162:
                result = "Paying through your cell phone provider is easy!";
                break;
            case 163:
                result = "If you have an purchase item, you will get a boxed lunch and feed on the first day of the month.";
                break;
            case 164:
                result = "The bonus you receive in the purchase item increases according to the price plan.";
                break;
            case 165:
                result = "You can only sign up for the purchase item once a month so please be careful.";
                break;
            case 166:
                result = "You can win many items on the PELDAVIO Capsule Vending, but please beware as it’s addictive!";
                break;
            case 167:
                result = "There are also killer-type weapons specially effective on Goldman, EXP Girl and Mimic.";
                break;
            case 168:
                result = "You can create a Battle History Certificate once a day, and status goes up every time you carve. It’s a fantastic item.";
                break;
            case 169:
                result = "The Book of Prophecy will tell you how many experience points you need for the next level.";
                break;
            case 170:
                result = "The Collect Items you get from Capsule Vending can really help you out in User Battles.";
                break;
            case 171:
                result = "If you eat a boxed lunch, you can go on an adventure one more time.";
                break;
            case 172:
                result = "Please note that the final Collect Item can only be obtained via the PELDAVIO dungeon.";
                break;
            case 173:
                result = "With a “Master of Determination,” it’s easier you go for Determined Shot in a Monster Battle.";
                break;
            case 174:
                result = "You can also gain accessories like shoes in the Capsule Vending!";
                break;
            case 175:
                result = "For every turn of the Capsule Vending, you gain a King’s stamp.";
                break;
            case 176:
                result = "You can get a Gale Seed and Root Seed from the Capsule Vending";
                break;
            case 177:
                result = "If you clear your mind before playing the Capsule Vending, you’ll get something better! Or at least that’s what I think. Maybe I’m too superstitious...";
                break;
            case 178:
                result = "You can unite monsters by using Potion of Fusion that you can get from Capsule Vending.";
                break;
            case 179:
                result = "You can change unwanted items to not appear in the game settings and item settings on your Account Management.";
                break;
            case 180:
                result = "There are lots of different types Collect Items... Try to find them all!";
                break;
            case 181:
                result = "A Capsule Vending can give you items to speed you up such as Shoes or Gale Seeds.";
                break;
            case 182:
                result = "You can get the Super Human Strength Seed or the Impregnable Seed from PELDAVIO Dungeon.";
                break;
            case 183:
                result = "The Immortality Egg will open to reveal a Phoenix! They’re magnificent and so cute!";
                break;
            case 184:
                result = "The Reaper Egg gives birth to a Reaper, just like it sounds! I don’t like scary things!";
                break;
            case 185:
                result = "The Stone Egg gives birth to Medusa. It’s not true that she changes you to stone if you look in to her eyes, is it?";
                break;
            case 186:
                result = "A Three Face Egg gives birth to an Asura.";
                break;
            case 187:
                result = "Elves come out of Forest Eggs! Elves are so cute when they’re kids.";
                break;
            case 188:
                result = "The more Collect Items you have, the more powerful and more resonating items will come into your possession.";
                break;
            case 189:
                result = "An Ancient Egg is a longed-for item but not easy to collect, requiring 100 medals.";
                break;
            case 190:
                result = "A Medal-growing Flowerpot grows medals, but it will be heartbreaking if it dies.";
                break;
            case 191:
                result = "Shards lift your status by 50. Getting them is easy, enhancing them makes them better.";
                break;
            case 192:
                result = "It is fun like shopping to exchange various things with saved-up medals.";
                break;
            case 193:
                result = "“Bell”, “Perfume” and “Feather” increase stats by 1%. The higher your status, the more effective it is.";
                break;
            case 194:
                result = "If you want to get lots of medals, you should try and play on the field a lot.";
                break;
            case 195:
                result = "You can get Collect Items in the Dungeon or playing the Capsule Vending. This is a superior item that can become a Damage Source in a User Battle.";
                break;
            case 196:
                result = "A Profession Change Items to change to a top position such as King, Samurai or Clown.";
                break;
            case 197:
                result = "King Items can be exchanged for medals.";
                break;
            case 198:
                result = "Your Seeds and Medals are displayed in the item field. Medals are a record of your achievements in Army battles.";
                break;
            case 199:
                result = "The number of Seeds shows the number taken as your current profession. So if you change professions, don’t panic when they go down.";
                break;
            case 200:
                result = "Items that are necessary to continue the story are shown in the Key Item field.";
                break;
            case 201:
                result = "If you run away from a monster that you don’t think you can defeat, it may explode!";
                break;
            case 202:
                result = "Do you know the monster called Goldman? When you defeat that...";
                break;
            case 203:
                result = "Somewhere in the world there is an item, which makes a Determined Shot come easier.";
                break;
            case 204:
                result = "You can check those you’ve defeated in the Monster Book.";
                break;
            case 205:
                result = "There are some monsters that will join you once you’ve defeated them.";
                break;
            case 206:
                result = "Experience girl...She is inferior to me.";
                break;
            case 207:
                result = "Sometimes the EXP Girl and Goldman appear together.";
                break;
            case 208:
                result = "As your level increases, the monsters you battle get tougher.";
                break;
            case 209:
                result = "They say there are also some demon monsters out there... It is not my opponent.";
                break;
            case 210:
                result = "How many types of monsters are there?";
                break;
            case 211:
                result = "You can check out all the different monster types in the Monster Book! I love it!";
                break;
            case 212:
                result = "There are more than 50 trainers in total.";
                break;
            case 213:
                result = "There are plenty of marriages among the trainers at work.";
                break;
            case 214:
                result = "You want tips to succeed at training?It is...Be quiet, sir!";
                break;
            case 215:
                result = "Why does an instructor have many beautiful women?Do you intend to make me contempt?";
                break;
            case 216:
                result = "Rumor says, there is a cheerleader among the instructors.";
                break;
            case 217:
                result = "Joining a Army will give you lots of friends and you’ll enjoy PELDAVIO even more!";
                break;
            case 218:
                result = "Watching the students is like stepping back in time for me.";
                break;
            case 219:
                result = "Training newbies is beneficial to the Army long term so shouldn’t be ignored. It’s a long term benefit.";
                break;
            case 220:
                result = "Everybody comes to meet me. PELDAVIO is the excuse.";
                break;
            case 221:
                result = "What cold glance is it?Do you want to have a hurting experience?";
                break;
            case 222:
                result = "Do I assume the air of a young lady ?Have you ever heard own fracture sounds?";
                break;
            case 223:
                result = "You are rude. You don't bring a present to meet me.";
                break;
            case 224:
                result = "I am the trainer which is the best in PELDAVIO.";
                break;
            case 225:
                result = "My future...I succeed in life and can imagine my figure accompanied by followers more than now.";
                break;
            case 226:
                result = "I tell you in exchange for your life if you want to know my secret.";
                break;
            case 227:
                result = "I don't know that I brag.I am always modest.";
                break;
            case 228:
                result = "The 50-year-old wine is kept for me by my favorite bar.";
                break;
            case 229:
                result = "Thank for the miracle that a perfect woman like me became the trainer.";
                break;
            // Reached for every index outside 1..229. The result then keeps its initial empty
            // value, and no exception is thrown.
            default:

                break;

        }
        // The single return after the switch means every path, including the default, ends here
        // with a non-null string.
        return result;
    }

}
