package jp.peldavio.dorakenbrowser2.util;

/**
 * Static holder for ticker texts; the class keeps no state, so its methods can be called from any
 * thread without setup.
 */
public class RandomText {

    /**
     * Returns the English ticker message for the given index, or an empty
     * string for an index without a message.
     */
    public static String getRandomTickerMessage1En(int i) {
        // The empty string is the result for every index without a case. With no default branch,
        // 0, negatives and anything above 229 all return "" and never null, so callers can use the
        // result without a null check.
        String text = "";
        // The indices run from 1 to 229 with no gaps. A caller drawing uniformly over 1..229
        // always gets a message, and a range that starts at 0 or ends past 229 sometimes gets "".
        // Extending the list means adding the next number and widening the caller's range to
        // match.
        switch (i) {
            // Each case assigns and then breaks. A missing break would let the next case overwrite
            // the text, so the earlier index would silently return the later message.
            case 1:
                text = "If you want to encounter the boss monster, you might want to use Blowing "
                        + "Horn of Summoning.";
                break;

            case 2:
                text = "Users who caught boss monster or give the finishing blow can get additional"
                        + " treasure bag.";
                break;

            case 3:
                text = "If your army win high prize in boss monster battle ranking, you get "
                        + "Dragon's meat!";
                break;

            case 4:
                text = "If you want to be more stronger, let's recruit the member of guild in "
                        + "square!";
                break;

            case 5:
                // This text and several below use non-ASCII characters (full-width punctuation, a
                // Roman numeral, corner brackets, curly quotes). The source file has to be
                // compiled with the encoding it was saved in, or these characters come out garbled
                // at runtime.
                text = "Time limit of guild member is 48 hours!！";
                break;

            case 6:
                text = "If you get high place in ranking, you will get prize gold and items.";
                break;

            case 7:
                // Cases 7 and 9 differ only in "need to" versus "might want to". With uniform
                // index selection, this hint therefore appears about twice as often as a
                // single-entry message.
                text = "If you want to recover the stamina, you might need to get Stamina Potion "
                        + "at Capsule VendingⅡ.";
                break;

            case 8:
                text = "Let's name your Tamed Monsters! You can discriminate your Tamed Monster "
                        + "more easily!";
                break;

            case 9:
                text = "If you want to recover the stamina, you might want to get Stamina Potion "
                        + "at Capsule VendingⅡ.";
                break;

            case 10:
                text = "Your Tamed Monsters can put combo into motion by their combination.";
                break;

            case 11:
                text = "If you talk with people in bar, you may get hint.";
                break;

            case 12:
                text = "Let's advance the story in Today's Adventure!";
                break;

            case 13:
                text = "When you belong to the army, sometimes you encounter the boss monster.";
                break;

            case 14:
                text = "You can use Free Capsule Vending once a day!";
                break;

            case 15:
                text = "If you access all site in Capsule Vending Ticket Mail, you can use Free "
                        + "Capsule Vending once！";
                break;

            case 16:
                text = "If you earn 100 Friendship Points, you can change it to right to use Free "
                        + "Capsule Vending once again!";
                break;

            case 17:
                text = "You can get Friendship Point by supporting other user or writing in tweet,"
                        + " In-Game Mail, bulletin board and message board.";
                break;

            case 18:
                text = "If you want to get more gorgeous items, let's set to "
                        + "『Non-Redemption setting』.";
                break;

            case 19:
                text = "If you want to get rare items in Medal Trade Shop, you need to get "
                        + "『King's Medal』.";
                break;

            case 20:
                text = "If you register from the page of Peldavio Registration, you get flash game"
                        + " ticket!";
                break;

            case 21:
                text = "By pay registration, you can get gold, experience points, Meat, flash game"
                        + " ticket, optional equipment and special material.";
                break;

            case 22:
                text = "By free registration, you can get gold, experience points, flash game "
                        + "ticket.";
                break;

            case 23:
                text = "With luck, you can get Meat, optional equipment and special material by "
                        + "free registration";
                break;

            case 24:
                text = "If you get Meat, let's feed it to your pet!";
                break;

            case 25:
                text = "If you set 『Non-redemption setting』, you can register more site.";
                break;

            case 26:
                // The two gold figures belong together. At 10 gold to 1 JPY, the 31050G minimum in
                // case 27 is worth 3105 JPY. Changing either number in the text without the other
                // makes the two messages disagree.
                text = "Redemption rate is 10 gold=1JPY!";
                break;

            case 27:
                // Read this together with case 26: 31050G at 10 gold per JPY is 3105 JPY.
                text = "You must save gold at least 31050G if you want to redeem.";
                break;

            case 28:
                text = "If you want to save more gold , let's free registration from "
                        + "『Peldavio Registration』";
                break;

            case 29:
                // The sentence ends with a stray trailing word and is returned exactly as written.
                // Nothing in this method trims or reformats any text.
                text = "There are many merit if you set 『Non-redemption setting』, you.";
                break;

            case 30:
                text = "If you want to realization your gold, you should read 『How to save gold』 "
                        + "in 『more enjoy PELDAVIO』 category of 『other』.";
                break;

            case 31:
                text = "Closing date and hour of monthly ranking is previous day 5:00 p.m.(JST) of "
                        + "end of month.";
                break;

            case 32:
                text = "Let's get a place and get prize money and items!";
                break;

            case 33:
                text = "If you join army, you will be able to expand opportunity to win the prize"
                        + ".";
                break;

            case 34:
                text = "I recommend for beginner player to challenge Beginner Most Earned Gold "
                        + "Ranking!";
                break;

            case 35:
                text = "If you tap 『Capsule Vending Ticket Mail』, you can get right to use Free "
                        + "Capsule Vending!";
                break;

            case 36:
                text = "If you tap 『Battle Invitation Mail』, you can get battle ticket!";
                break;

            case 37:
                text = "If you want to back to top page, tap logo of PELDAVIO!";
                break;

            case 38:
                // Cases 38 and 39 return identical strings. Under uniform selection over the range
                // this message is twice as likely as most others, and removing one index would
                // leave a gap that returns "".
                text = "Let check information everyday!";
                break;

            case 39:
                text = "Let check information everyday!";
                break;

            case 40:
                text = "Check the mail box so as not to miss out mail from other users!";
                break;

            case 41:
                text = "If you want to make gold, I recommend to go the page of Peldavio "
                        + "Registration.";
                break;

            case 42:
                text = "If you feel lack of gold, you can purchase in PELDAVIO bank!";
                break;

            case 43:
                // The double space before "Free" is part of the literal and is shown as is.
                text = "When you login here, sometimes you get battle ticket or right to play  "
                        + "Free Capsule Vending!";
                break;

            case 44:
                text = "You get item when you get every three login stamps.";
                break;

            case 45:
                text = "You can buy weapons or armor with 2000G or by introducing a friend.";
                break;

            case 46:
                text = "New weapons and armor are added every time you improve two levels.";
                break;

            case 47:
                text = "You can check your current armament on the Status page.";
                break;

            case 48:
                text = "Weapons increase your Strength, and armor increases your Defence.";
                break;

            case 49:
                text = "You can get shoes by Capsule Vending";
                break;

            case 50:
                text = "You can gain helmets at the PELDAVIO dungeon.";
                break;

            case 51:
                text = "You’ll gain optional equipment if you’re lucky when you do a PELDAVIO "
                        + "Registration.";
                break;

            case 52:
                text = "The optional equipment that you can gain changes every two levels.";
                break;

            case 53:
                text = "The equip available to buy differs by profession.";
                break;

            case 54:
                text = "If you equip the highest level equipment for your current level, the "
                        + "armament name will turn pink.";
                break;

            case 55:
                text = "The very strongest armament will have its name in red I’ve heard... But I "
                        + "haven’t ever seen anything that strong myself.";
                break;

            case 56:
                text = "You can check the strength of your equipment by tapping “Check weapon and"
                        + " equipment level” on your Status page.";
                break;

            case 57:
                text = "Weapons will increase your Strength. It’s just the basics of battle.";
                break;

            case 58:
                text = "Attack is the best defense. You’re going to want the best weapon you can "
                        + "get.";
                break;

            case 59:
                text = "As your level increases, you’ll be able to equip stronger weapons.";
                break;

            case 60:
                text = "By moving up the profession ladder, you can handle more powerful weapons."
                        + " Change professions as soon as you can.";
                break;

            case 61:
                text = "Armor increases your Defence. Like a weapon, it is important in battle.";
                break;

            case 62:
                text = "Build on armament from the weakest first. It’s not possible to get the "
                        + "best armament from the start.";
                break;

            case 63:
                text = "If you have the best weapon and armor for your level, you can defeat most"
                        + " monsters.";
                break;

            case 64:
                text = "That grumpy old man will be really happy if you buy something.";
                break;

            case 65:
                text = "Lets move right along to the Hunt and Battle modes.";
                break;

            case 66:
                text = "A new weapon or armor will give your mind and soul a lift.";
                break;

            case 67:
                text = "You can buy Tactic Manuals, Seeds, Flowerpots and Eggs at the item shop.";
                break;

            case 68:
                text = "The basics of enhancement are Seeds. You should tread the noble path.";
                break;

            case 69:
                text = "You can buy the same number of Seeds as your level.";
                break;

            case 70:
                text = "The more Seeds you eat, the more effect it has so it’s better to take ten"
                        + " Seeds at a time.";
                break;

            case 71:
                text = "You can use Tactic Manuals during battles in the PELDAVIO league. Don’t "
                        + "forget this!";
                break;

            case 72:
                text = "Once you buy a Flowerpot, make it grow by watering it and enhance your "
                        + "status.";
                break;

            case 73:
                text = "If you don’t water to a Flowerpot for three days, they die so be careful.";
                break;

            case 74:
                text = "『Feed and nurture a monster egg and it will become a powerful partner to "
                        + "fight along side you.";
                break;

            case 75:
                text = "You can split your friendly monsters into Egg Monsters, Rare Egg Monsters,"
                        + " Battle Hunter Monsters and Combined Monsters.";
                break;

            case 76:
                text = "There are lots of special Seeds that you can’t buy at the item shop.";
                break;

            case 77:
                text = "The Seeds sold at the item shop depend on your current level.";
                break;

            case 78:
                text = "In item shop, you can buy Power Seeds, Defense Seeds and Speed Seeds.";
                break;

            case 79:
                text = "A Source Seed is a very valuable thing indeed.";
                break;

            case 80:
                text = "Resist the temptation of the Capsule Vending and purchase seeds. This is "
                        + "the soundest way to live.";
                break;

            case 81:
                text = "The effect of the Seeds increases the more you eat them, so it is an "
                        + "essential item for anyone wanting to become stronger.";
                break;

            case 82:
                text = "You’ll be confused by the sheer number but if you want to know more about"
                        + " the monsters, you should ask at the Square.";
                break;

            case 83:
                text = "The monster you raise from an egg has a second stage of maturity. For more"
                        + " details, why don’t you ask others on the forums?";
                break;

            case 84:
                text = "You might be able to work out what type of monster will hatch from the "
                        + "egg’s name.";
                break;

            case 85:
                text = "The type of monster born is in the hands of the fates. It’s not like the"
                        + " monster chose you either.";
                break;

            case 86:
                text = "It takes time to develop a Flowerpot so you should decide what sort of "
                        + "Flowerpot you’re going to have.";
                break;

            case 87:
                text = "You need to water your Flowerpot once a day for it to grow properly.";
                break;

            case 88:
                text = "There are so many different types of Flowerpot, it can be hard to choose!";
                break;

            case 89:
                text = "It’s really horrible when a Flowerpot wilts. Hindsight is a beautiful "
                        + "thing...";
                break;

            case 90:
                text = "The wilted flowerpots appear over your avatar, so if there aren’t any "
                        + "there, you’re good!";
                break;

            case 91:
                text = "If you get to the top of the PELDAVIO League, you will have a trophy "
                        + "instead of a Flowerpot.";
                break;

            case 92:
                text = "No matter how many Flowerpots you buy, you only need to water them once a"
                        + " day.";
                break;

            case 93:
                text = "The stuff sold at the item shop will really help you out!";
                break;

            case 94:
                text = "And they’ll keep getting new items in!";
                break;

            case 95:
                text = "In Item Shop, you’ll always want to pick up the lady’s recommendations.";
                break;

            case 96:
                text = "The lady at the item shop is really nice!";
                break;

            case 97:
                text = "You can take on various User Battles at the Arena.";
                break;

            case 98:
                text = "User Battles are exciting!";
                break;

            case 99:
                text = "You can find the Arena’s battle results in “Current Battles” on the User "
                        + "Page.";
                break;

            case 100:
                text = "Night and day, there are battles to the death taking place at the Arena.";
                break;

            case 101:
                text = "Blood stirring and body tingling, the Arena is a true warrior’s passion.";
                break;

            case 102:
                text = "The PELDAVIO Royal is an endurance battle where you fight until your "
                        + "stamina runs out.";
                break;

            case 103:
                // The two figures agree with each other: one point per 3 minutes over 100 points
                // is 300 minutes, which is 5 hours. Case 104's advice to log in every five hours
                // relies on the same numbers, so those texts should change together.
                text = "You recover one Stamina every 3 minutes. It takes 5 hours to recover 100"
                        + " points.";
                break;

            case 104:
                // This advice depends on the recovery timing stated in case 103.
                text = "I think you should log in at least once every five hours so that you "
                        + "don’t waste any of your Stamina.";
                break;

            case 105:
                text = "Your Royal opponent will come from the same group as your Gold Battle "
                        + "opponent.";
                break;

            case 106:
                text = "In the PELDAVIO League, you compete for popularity. If you are aiming to "
                        + "be the champion, one defeat can prove fatal.";
                break;

            case 107:
                // 3 battles a day over 30 days comes to 90 league battles in total.
                text = "PELDAVIO League is a long stretch consisting of 3 battles per day for 30 "
                        + "days. Complacency will be your greatest opponent.";
                break;

            case 108:
                text = "The “Other Profession Tactics” sold at the item shop will really help you."
                        + " Please use as necessary.";
                break;

            case 109:
                text = "The special move skill sold at the item shop is powerful. You need the "
                        + "special move skill to take revenge on those ranked higher than you.";
                break;

            case 110:
                text = "What is the strongest profession? That is the eternal question!";
                break;

            case 111:
                text = "I don’t think I have to tell you... But don’t write anything that will "
                        + "make people feel uncomfortable or sad. That’s just mean.";
                break;

            case 112:
                text = "You can bring your strongest monsters with you to the Gold Battle Duel "
                        + "for a great fight!";
                break;

            case 113:
                text = "Collect Items are the strongest items there are.";
                break;

            case 114:
                text = "If you can pull off a super critical move, it is possible to defeat your "
                        + "opponent far stronger than you.";
                break;

            case 115:
                text = "It is called a Party Battle, but you can still take part even if you "
                        + "don’t have any party members.";
                break;

            case 116:
                text = "The Party Battle applies to a separate ranking called Party Battle "
                        + "rankings.";
                break;

            case 117:
                text = "The prize for top place at the Party Battle Ranking is 10,000G. Get into "
                        + "the top ten and you’ll receive a Friendship Seed.";
                break;

            case 118:
                text = "The Friendship Seed increases your status by the same number of friends "
                        + "you have introduced. I’m a Seed Collector so I want to get them anyway "
                        + "I can.";
                break;

            case 119:
                text = "The Party Battle ranking is open to anyone who made an introduction during"
                        + " the month.";
                break;

            case 120:
                text = "In a Army Battle, all members of the Army are targets so make sure you "
                        + "enter.";
                break;

            case 121:
                // By this text's own numbers, waiting doubles the Victory reward from 3 to 6
                // points.
                text = "In a Army Member Battle, a Victory points will gain you 3 points. By "
                        + "attacking and waiting, it is possible to get 6 points.";
                break;

            case 122:
                text = "In a Army Member Battle, other Army members will come to your aid so it is"
                        + " possible to win against a strong opponent.";
                break;

            case 123:
                text = "You can enjoy achieving your goals together.";
                break;

            case 124:
                text = "Even in the Army Member Battle, monsters will come as reinforcement for "
                        + "you.";
                break;

            case 125:
                text = "A brave leader with experience doesn’t need advice, right? Give it your "
                        + "best!";
                break;

            case 126:
                text = "Do you want to take a break? Or do you want to fight on?";
                break;

            case 127:
                text = "If you want to be at the top of Royal, you don’t have time to rest!";
                break;

            case 128:
                text = "Your win percentage doesn’t mean anything in Royal. You need physical"
                        + " strength to fight through.";
                break;

            case 129:
                text = "You are my favorite!";
                break;

            case 130:
                text = "Know your opponent, know yourself and you will fear nothing.";
                break;

            case 131:
                text = "I know everything about PELDAVIO. So I am expert of PELDAVIO!";
                break;

            case 132:
                text = "By cheering on your opponents or leaving a message after the battle, "
                        + "you’ll increase your network.";
                break;

            case 133:
                text = "Do you seek revenge...or accept defeat for now? It’s a real dilemma.";
                break;

            case 134:
                text = "There are some defeats when you just need to take revenge.";
                break;

            case 135:
                text = "Sometimes you should retreat. You also need time to recharge.";
                break;

            case 136:
                text = "If you fight 100 battles, you’re never going to win 100 times. Make sure "
                        + "this regret is engraved in your heart.";
                break;

            case 137:
                text = "Enhancing your status, raising monsters, change of tactics... There’s a "
                        + "lot you can do!";
                break;

            case 138:
                text = "The best thing about the Training Ground is being able to battle it out "
                        + "with lots of different users.";
                break;

            case 139:
                text = "Train first, train second, there is no third or fourth and fifth is to "
                        + "train.";
                break;

            case 140:
                text = "These small steps will add up to a long journey.";
                break;

            case 141:
                text = "I don’t recommend rubbing it in the face of your Gold Battle opponent "
                        + "when you win. Have fun!";
                break;

            case 142:
                text = "You can check your Gold Battle history using the Battle Overview button "
                        + "on the Status page.";
                break;

            case 143:
                text = "You have no time to be affected by a single victory or defeat. There’s "
                        + "lots to do.";
                break;

            case 144:
                text = "You should try and reply with something clever.";
                break;

            case 145:
                text = "Enhancing party members will have a positive effect on group performance.";
                break;

            case 146:
                text = "As for Army Member Battle, no one will know what the result will be.";
                break;

            case 147:
                text = "Accumulation of daily Victory points will lead to a higher rank in Army "
                        + "Battle.";
                break;

            case 148:
                text = "Let’s do our best tomorrow again! We want to be the top in the Army Battle"
                        + "!";
                break;

            case 149:
                text = "You can take a look and check the information on Armys as they arrive.";
                break;

            case 150:
                text = "You will see the Army ranks on the Army Strength Chart.";
                break;

            case 151:
                text = "Reading the Q&A regarding “What are Armys?” is a good place to start "
                        + "learning.";
                break;

            case 152:
                text = "『You can see know-how on running Armys by reading the section on “Running"
                        + " a Army.”";
                break;

            case 153:
                text = "You can also set up alliances at the Army Management Office.";
                break;

            case 154:
                text = "You should check on Army applicants often.";
                break;

            case 155:
                // The trailing empty literal adds nothing to the string, so the text ends at the
                // exclamation mark.
                text = "E-money is processed in real-time 24 hours a day, so it’s very convenient!"
                        + "";
                break;

            case 156:
                text = "E-money doesn’t have any handling fees!";
                break;

            case 157:
                text = "You can buy e-money at your local convenience store 24 hours a day.";
                break;

            case 158:
                text = "Don’t worry about remembering all of this. All of the payment methods are"
                        + " described on the next page.";
                break;

            case 159:
                text = "The first time you pay by credit card, you’ll have to answer some "
                        + "questions. But each time after that will be much quicker!";
                break;

            case 160:
                text = "If you have internet banking, Pay-easy makes it simple!";
                break;

            case 161:
                text = "You can Redeem to Paypal!";
                break;

            case 162:
                text = "Paying through your cell phone provider is easy!";
                break;

            case 163:
                text = "If you have an purchase item, you will get a boxed lunch and feed on the "
                        + "first day of the month.";
                break;

            case 164:
                text = "The bonus you receive in the purchase item increases according to the "
                        + "price plan.";
                break;

            case 165:
                text = "You can only sign up for the purchase item once a month so please be "
                        + "careful.";
                break;

            case 166:
                text = "You can win many items on the PELDAVIO Capsule Vending!";
                break;

            case 167:
                text = "There are also killer-type weapons specially effective on Goldman, EXP "
                        + "Girl and Mimic.";
                break;

            case 168:
                text = "You can create a Battle History Certificate once a day, and status goes "
                        + "up every time you carve. It’s a fantastic item.";
                break;

            case 169:
                text = "The Book of Prophecy will tell you how many experience points you need for"
                        + " the next level.";
                break;

            case 170:
                text = "The Collect Items you get from Capsule Vending can really help you out in "
                        + "User Battles.";
                break;

            case 171:
                text = "If you eat a boxed lunch, you can go on an adventure one more time.";
                break;

            case 172:
                text = "Please note that the final Collect Item can only be obtained via the "
                        + "PELDAVIO dungeon.";
                break;

            case 173:
                text = "With a “Master of Determination,” it’s easier you go for Determined Shot "
                        + "in a Monster Battle.";
                break;

            case 174:
                text = "You can also gain accessories like shoes in the Capsule Vending!";
                break;

            case 175:
                text = "For every turn of the Capsule Vending, you gain a King’s stamp.";
                break;

            case 176:
                text = "You can get a Gale Seed and Root Seed from the Capsule Vending";
                break;

            case 177:
                text = "If you clear your mind before playing the Capsule Vending, you’ll get "
                        + "something better! Or at least that’s what I think. Maybe I’m too "
                        + "superstitious...";
                break;

            case 178:
                text = "You can unite monsters by using Potion of Fusion that you can get from "
                        + "Capsule Vending.";
                break;

            case 179:
                text = "You can change unwanted items to not appear in the game settings and item"
                        + " settings on your Account Management.";
                break;

            case 180:
                text = "There are lots of different types Collect Items... Try to find them all!";
                break;

            case 181:
                text = "A Capsule Vending can give you items to speed you up such as Shoes or Gale"
                        + " Seeds.";
                break;

            case 182:
                text = "You can get the Super Human Strength Seed or the Impregnable Seed from "
                        + "PELDAVIO Dungeon.";
                break;

            case 183:
                text = "The Immortality Egg will open to reveal a Phoenix! They’re magnificent and"
                        + " so cute!";
                break;

            case 184:
                text = "The Reaper Egg gives birth to a Reaper, just like it sounds! I don’t like"
                        + " scary things!";
                break;

            case 185:
                text = "The Stone Egg gives birth to Medusa. It’s not true that she changes you to"
                        + " stone if you look in to her eyes, is it?";
                break;

            case 186:
                text = "A Three Face Egg gives birth to an Asura.";
                break;

            case 187:
                text = "Elves come out of Forest Eggs! Elves are so cute when they’re kids.";
                break;

            case 188:
                text = "The more Collect Items you have, the more powerful and more resonating "
                        + "items will come into your possession.";
                break;

            case 189:
                text = "An Ancient Egg is a longed-for item but not easy to collect, requiring "
                        + "100 medals.";
                break;

            case 190:
                text = "A Medal-growing Flowerpot grows medals, but it will be heartbreaking if it"
                        + " dies.";
                break;

            case 191:
                text = "Shards lift your status by 50. Getting them is easy, enhancing them makes"
                        + " them better.";
                break;

            case 192:
                text = "It is fun like shopping to exchange various things with saved-up medals.";
                break;

            case 193:
                text = "“Bell”, “Perfume” and “Feather” increase stats by 1%. The higher your "
                        + "status, the more effective it is.";
                break;

            case 194:
                text = "If you want to get lots of medals, you should try and play on the field "
                        + "a lot.";
                break;

            case 195:
                text = "You can get Collect Items in the Dungeon or playing the Capsule Vending. "
                        + "This is a superior item that can become a Damage Source in a User "
                        + "Battle.";
                break;

            case 196:
                text = "A Profession Change Items to change to a top position such as King, Samurai"
                        + " or Clown.";
                break;

            case 197:
                text = "King Items can be exchanged for medals.";
                break;

            case 198:
                text = "Your Seeds and Medals are displayed in the item field. Medals are a record"
                        + " of your achievements in Army battles.";
                break;

            case 199:
                text = "The number of Seeds shows the number taken as your current profession. So "
                        + "if you change professions, don’t panic when they go down.";
                break;

            case 200:
                text = "Items that are necessary to continue the story are shown in the Key Item "
                        + "field.";
                break;

            case 201:
                text = "If you run away from a monster that you don’t think you can defeat, it "
                        + "may explode!";
                break;

            case 202:
                text = "Do you know Goldman?";
                break;

            case 203:
                text = "Somewhere in the world there is an item, which makes a Determined Shot "
                        + "come easier.";
                break;

            case 204:
                text = "You can check those you’ve defeated in the Monster Book.";
                break;

            case 205:
                text = "There are some monsters that will join you once you’ve defeated them.";
                break;

            case 206:
                text = "The EXP Girl is super cute, right?";
                break;

            case 207:
                text = "Sometimes the EXP Girl and Goldman appear together.";
                break;

            case 208:
                text = "As your level increases, the monsters you battle get tougher.";
                break;

            case 209:
                text = "They say there are also some demon monsters out there... That’s kind a "
                        + "scary.";
                break;

            case 210:
                text = "How many types of monsters are there?";
                break;

            case 211:
                text = "You can check out all the different monster types in the Monster Book! I "
                        + "love it!";
                break;

            case 212:
                text = "There are more than 50 trainers in total.";
                break;

            case 213:
                text = "There are plenty of marriages among the trainers at work.";
                break;

            case 214:
                text = "You want tips to succeed at training?";
                break;

            case 215:
                text = "There are lots of pretty female instructors.";
                break;

            case 216:
                text = "Rumor says, there is a cheerleader among the instructors.";
                break;

            case 217:
                text = "Joining a Army will give you lots of friends and you’ll enjoy PELDAVIO "
                        + "even more!";
                break;

            case 218:
                text = "Watching the students is like stepping back in time for me.";
                break;

            case 219:
                text = "Training newbies is beneficial to the Army long term so shouldn’t be "
                        + "ignored. It’s a long term benefit.";
                break;

            case 220:
                text = "Miru is nothing without PELDAVIO and PELDAVIO is nothing without Miru!";
                break;

            case 221:
                // Cases 221 and 223 return the same sentence, so under uniform selection it is
                // drawn at double weight.
                text = "You want to know how old I am? I’m not sure that’s any of your business!";
                break;

            case 222:
                // Cases 222, 225 and 226 read like a conversation, but each index is returned on
                // its own. The method never returns consecutive messages together.
                text = "I’m going to be a whole nine years old this year!";
                break;

            case 223:
                text = "You want to know how old I am? I’m not sure that’s any of your business!";
                break;

            case 224:
                text = "I am a genius royal trainer already! Now I just need a title!";
                break;

            case 225:
                text = "I’ll be 19 in ten years! You think that’s obvious? Well I guess it is.";
                break;

            case 226:
                text = "I’ll be as tall as you then! Maybe even taller!";
                break;

            case 227:
                text = "I don’t think drinking so much until you pass out is cool. I need my "
                        + "beauty sleep to keep my fresh complexion.";
                break;

            case 228:
                text = "I don’t drink alcohol! I’m too young and it stinks!";
                break;

            case 229:
                text = "I am known as the beautiful trainer who can perform miracles on her "
                        + "students. Miru sounds a bit like miracle if you cough at the end.";
                break;
        }
        // Exactly one text per call: the matched case's string, or the initial "" when no case
        // matched.
        return text;
    }
}
