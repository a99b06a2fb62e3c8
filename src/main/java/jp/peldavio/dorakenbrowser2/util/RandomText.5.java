package jp.peldavio.dorakenbrowser2.util;

/**
 * Holds ticker text as static lookups only. No state is kept, so calls from any thread return the
 * same text for the same index.
 */
public class RandomText {

    // Returns the English ticker message for the given index, or an empty string
    // when the index has no message.
    public static String getRandomTickerMessage3En(int number) {
        // Valid indexes run without gaps from 1 to 229. Zero, negative numbers and anything above
        // 229 fall through to the empty string below. A new message should take the next number so
        // the range stays contiguous.
        switch (number) {
            case 1:
                // The returned strings keep any leading or trailing spaces exactly as written, so
                // several messages end with a space.
                return "If you want to encounter the boss monster, you might want to use Blowing Horn of Summoning.";
            case 2:
                return "Users who caught boss monster or give the finishing blow can get additional treasure bag. It is good for you!";
            case 3:
                return "If your army win high prize in boss monster battle ranking, you get Dragon's meat!";
            case 4:
                return "If you want to be more stronger, let's recruit the member of guild in square!";
            case 5:
                // The second exclamation mark is a full-width character, so the text mixes ASCII
                // and non-ASCII punctuation.
                return "Time limit of guild member is 48 hours!！";
            case 6:
                return "If you get high place in ranking, you will get prize gold and items. Let's challenge!";
            case 7:
                return "If you want to recover the stamina, let's get Stamina Potion at Capsule VendingⅡ.";
            case 8:
                return "If you name your pets, you can discriminate your pets more easily. ";
            // Indexes 8 and 9 return identical text. If indexes are chosen uniformly, this message
            // appears twice as often as a single-index one.
            case 9:
                return "If you name your pets, you can discriminate your pets more easily. ";
            case 10:
                return "Your pet monsters can put combo into motion by their combination!";
            case 11:
                return "If you talk with people in bar, you may get hint.";
            case 12:
                return "Let's advance the story in Today's Adventure!";
            case 13:
                return "When you belong to the army, sometimes you encounter the boss monster.";
            case 14:
                return "You can use Free Capsule Vending once a day!  Let's use it everyday!";
            case 15:
                return "If you access all site in Capsule Vending Ticket Mail, you can use Free Capsule Vending once.";
            case 16:
                return "If you earn 100 Friendship Points, you can change it to right to use Free Capsule Vending once again.";
            case 17:
                return "You can get Friendship Point by supporting other user or writing in tweet, In-Game Mail, bulletin board and message board.";
            case 18:
                return "If you want to get more gorgeous items, let's set to 『Non-redemption setting』!";
            case 19:
                return "If you want to get rare items in Medal Trade Shop, you need to get 『King's Medal』.";
            case 20:
                return "If you register from the page of Peldavio Registration, you get flash game ticket!";
            case 21:
                return "By pay registration, you can get gold, experience points, Meat, flash game ticket, optional equipment and special material.";
            case 22:
                return "By free registration, you can get gold, experience points, flash game ticket.";
            case 23:
                return "With luck, you can get Meat, optional equipment and special material by free registration";
            case 24:
                return "If you get Meat, let's feed it to your pet!";
            case 25:
                return "If you set 『Non-redemption setting』, you can register more site.";
            case 26:
                // This rate and the threshold in case 27 go together: 31050G at 10 gold per 1 JPY
                // is 3105 JPY.
                return "Redemption rate is 10 gold=1JPY.";
            case 27:
                return "If your gold is less than 31050G, you can't redeem...;";
            case 28:
                return "If you want to save more gold , let's registration for the site from 『Peldavio Registration』";
            case 29:
                return "There are many merit if you set 『Non-redemption setting』, you.";
            case 30:
                return "If you want to realization your gold, you should read 『How to save gold』 in 『more enjoy PELDAVIO』 category of 『other』.";
            case 31:
                return "Closing date and hour of monthly ranking is previous day 5:00 p.m. of end of month.";
            case 32:
                return "Let's get a place and get prize money and items!";
            case 33:
                return "If you join army, you will be able to expand opportunity to win the prize.";
            case 34:
                return "I recommend for beginner player to challenge Beginner Most Earned Gold Ranking.";
            case 35:
                return "If you tap 『Capsule Vending Ticket Mail』, you can get right to use Free Capsule Vending!";
            case 36:
                return "If you tap 『Battle Invitation Mail』, you can get battle ticket!";
            case 37:
                return "If you want to back to top page, tap logo of PELDAVIO!";
            // Indexes 38 and 39, 40 and 41, and 42 and 43 form pairs that return identical text.
            // Each pair doubles the weight of its message under uniform selection.
            case 38:
                return "Let check information everyday!";
            case 39:
                return "Let check information everyday!";
            case 40:
                return "Check the mail box so as not to miss out mail from other users!";
            case 41:
                return "Check the mail box so as not to miss out mail from other users!";
            case 42:
                return "If you feel lack of gold, you can purchase in PELDAVIO bank.";
            case 43:
                return "If you feel lack of gold, you can purchase in PELDAVIO bank.";
            case 44:
                return "You get item when you get every three login stamps!";
            case 45:
                return "You can buy weapons or armor with 2000G or by introducing a friend. ";
            case 46:
                return "New weapons and armor are added every time you improve two levels.";
            case 47:
                return "You can check your current armament on the Status page.";
            case 48:
                return "Weapons increase your Strength, and armor increases your Defence.";
            case 49:
                return "You can get shoes by using the Capsule Vending! ";
            case 50:
                return "You can gain helmets at the PELDAVIO dungeon. ";
            case 51:
                return "You’ll gain optional equipment if you’re lucky when you do a PELDAVIO Registration.";
            case 52:
                return "The optional equipment that you can gain changes every two levels.";
            case 53:
                return "The equip available to buy differs by profession.";
            case 54:
                return "If you equip the highest level equipment for your current level, the armament name will turn pink. You can understand easily!";
            case 55:
                return "The very strongest armament will have its name in red I’ve heard. Will I get red name equipment someday...?";
            case 56:
                return "You can check the strength of your equipment by tapping “Check weapon and equipment level” on your Status page.";
            case 57:
                return "Weapons will increase your Strength. It’s just the basics of battle!";
            case 58:
                return "Attack is the best defense. You’re going to want the best weapon you can get.";
            case 59:
                return "As your level increases, you’ll be able to equip stronger weapons. ";
            case 60:
                return "By moving up the profession ladder, you can handle more powerful weapons. If you can change professions, please check it!";
            case 61:
                return "Armor increases your Defence. Like a weapon, it is important in battle. ";
            case 62:
                return "You shouldn't such cheat that get the best armament from the start!";
            case 63:
                return "If you have the best weapon and armor for your level, you can defeat most monsters! ...Maybe...";
            case 64:
                return "When I buy something in Weapon Store, that grumpy old man will be really happy....But he never throw in freebies.";
            case 65:
                return "Lets move right along to the Hunt and Battle modes! I support you behind your back!";
            case 66:
                return "A new weapon or armor have a sobering effect on me!";
            case 67:
                return "You can buy Tactic Manuals, Seeds, Flowerpots and Eggs at the item shop. ";
            case 68:
                return "The basics of enhancement are Seeds. You should tread the noble path.";
            case 69:
                return "You can buy the same number of Seeds as your level.";
            case 70:
                return "The more Seeds you swallow, the more effect it has so it’s better to take ten Seeds at a time. ...Don't ask detail! Please calculate yourself! ";
            case 71:
                return "You can use Tactic Manuals during battles in the PELDAVIO league. Don’t forget this. ";
            case 72:
                return "『Once you buy a Flowerpot, make it grow by watering it and enhance your status. ";
            case 73:
                return "『If you don’t water the plants in a Flowerpot for three days, they die so be careful. For your information, my flowerpot died yesterday...";
            case 74:
                return "Feed and nurture a monster egg and it will become a powerful partner to fight along side you.";
            case 75:
                return "You can split your friendly monsters into Egg Monsters, Rare Egg Monsters, Battle Hunter Monsters and Combined Monsters. They are...Um...one,two,three,four...five kinds!";
            case 76:
                return "There are lots of special Seeds that you can’t buy at the item shop. Rare Seed... I'm getting excited. ";
            case 77:
                return "The Seeds sold at the item shop depend on your current level.";
            case 78:
                return "In item shop, you can buy Power Seeds, Defense Seeds and Speed Seeds. ";
            case 79:
                return "Rumor says, there is a very valuable seed which called A Source Seed. How much is it...compared with my salary?";
            case 80:
                return "I remain ambivalent about whether I'll take my chances on Capsule Vending ,or buy seed steadily... Capsule Vending...status...Capsule Vending...status... I can't decide! ";
            case 81:
                return "The effect of the Seeds increases the more you eat them, so it is an essential item for anyone wanting to become stronger.";
            case 82:
                return "You’ll be confused by the sheer number but if you want to know more about the monsters, you should ask at the Square.";
            case 83:
                return "The monster you raise from an egg has a second stage of maturity. It can be said that  super evolution! It sounds great...!";
            case 84:
                return "You might be able to work out what type of monster will hatch from the egg’s name. ";
            case 85:
                return "The type of monster born is in the hands of the fates. Please set an eye by he/she.";
            case 86:
                return "It takes time to develop a Flowerpot so you should decide what sort of Flowerpot you’re going to have. ";
            case 87:
                return "You need to water your Flowerpot once a day for it to grow properly.";
            case 88:
                return "There are so many different types of Flowerpot, it can be hard to choose.";
            case 89:
                return "It’s really horrible when a Flowerpot wilts. I never adjust to it...";
            case 90:
                return "The flowerpots which aren't displayed in your avatar won't die. This is on the test! ...Just kidding.";
            case 91:
                return "If you get to the top of the PELDAVIO League, you will have a trophy instead of a Flowerpot. Let's make everyone envious!";
            case 92:
                return "Please note that no matter how many Flowerpots you buy, you can water them only once a day.";
            case 93:
                return "At any time you can buy various items in item shop. It is really convenient.";
            case 94:
                return "I hear that  item shop will keep getting new items in!";
            case 95:
                return "In Item Shop, I will always want to pick up the lady's recommendation. I have only 37G now... ";
            case 96:
                return "Item Shop's owner said to me that 「Hey ! Cool butler!」 ...She have a flattering tongue, hehehe.";
            case 97:
                return "You can take on various User Battles at the Arena. ";
            case 98:
                return "Why don't you challenge to user battle to confirm your progress?";
            case 99:
                return "You can find the Arena’s battle results in “Current Battles” on the MY Page. ";
            case 100:
                return "Night and day, there are battles to the death taking place at the Arena.";
            case 101:
                return "Whenever I come to Arena, I feel overwhelmed by everyone's excitement...";
            case 102:
                return "The PELDAVIO Royal is an endurance battle where you fight until your stamina runs out. ";
            case 103:
                // The arithmetic here holds: one stamina every 3 minutes means 100 points take 300
                // minutes, which is 5 hours.
                return "You recover one stamina every 3 minutes. It takes...um...5 hours to recover 100 points.";
            case 104:
                return "It is efficient you log in at least once every five hours so that you don’t waste any of your stamina.";
            case 105:
                return "Your Royal opponent will come from the same group as your Gold Battle opponent.";
            case 106:
                return "If you are aiming to be the champion in the PELDAVIO League, you should fight with tip-top condition so as not to be robbed popularity.";
            case 107:
                // At 3 battles per day for 30 days, the league comes to 90 battles in total.
                return "PELDAVIO League is a long stretch consisting of 3 battles per day for 30 days. You should fight carefully to the end. Hang on to your hats. ";
            case 108:
                return "The “Other Profession Tactics” sold at the item shop will really help you. Please use as necessary.。 ";
            case 109:
                return "The special move skill sold at the item shop is powerful. The special move skill come in handy to take revenge on those ranked higher than you.";
            case 110:
                return "「What is the strongest profession」?\u3000It is a lot of load for me...";
            case 111:
                return "To people can use PELDAVIO enjoyable, please don't write anything that will make people feel uncomfortable or sad.";
            case 112:
                return "You can bring your strongest monsters with you to the Gold Battle Duel for a great fight! ";
            case 113:
                return "Correct items are gain your status. That would give you a decisive advantage.";
            case 114:
                return "If you can pull off a super critical move, it is possible to defeat your opponent far stronger than you.";
            case 115:
                return "「It is called a Party Battle, but you can still take part even if you don’t have any party members. ";
            case 116:
                return "The Party Battle applies to a separate ranking called Party Battle rankings.";
            case 117:
                return "The prize for top place at the Party Battle Ranking is 10,000G. Get into the top ten and you’ll receive a Friendship Seed.";
            case 118:
                return "The Friendship Seed increases your status by the same number of friends you have introduced. If you Seed Collector, you'll want to get it desperately.";
            case 119:
                return "The Party Battle ranking is open to anyone who made an introduction during the month.";
            case 120:
                return "In a Army Battle, all members of the Army are targets so make sure you enter.";
            case 121:
                return "In a Army Member Battle, a victory will gain you 3 points. By attacking and waiting, it is possible to get 6 points. ";
            case 122:
                return "In Army Member Battle, sometimes you can win to incommensurable strong opponent with help from army member.";
            case 123:
                return "You can enjoy achieving your goals with your army member.It is impressive. I am near to tears!";
            case 124:
                return "I hear that even in the Army Member Battle, monsters will come as reinforcement for you.";
            case 125:
                return "A brave leader with experience doesn’t need advice, right? …I feel lonely a little.";
            case 126:
                return "Do you want to take a break? Or do you want to fight on? ";
            case 127:
                return "You want to be at the top of Royal, right? I root for you on the side, might and main.";
            case 128:
                return "Your win percentage doesn’t mean anything in Royal. Your physical strength to fight through the end may be a key.";
            // Indexes 128 and 129 return the same text, so this message gets double weight under
            // uniform selection.
            case 129:
                return "Your win percentage doesn’t mean anything in Royal. Your physical strength to fight through the end may be a key.";
            case 130:
                return "There are famous words that 「Know your opponent, know yourself and you will fear nothing.」…I don't know its meanings.";
            case 131:
                return "As much as possible, I will provide the information about PELDAVIO. ";
            case 132:
                return "By cheering on your opponents or leaving a message after the battle, you’ll increase your network. ";
            case 133:
                return "Do you seek revenge...or accept defeat for now? It’s a real dilemma.";
            case 134:
                return "I empathy that there are some defeats when you just need to take revenge. The other day, I fail to revenge. So I only sleep 8 hours!";
            case 135:
                return "Sometimes you should retreat. You also need time to recharge.";
            case 136:
                return "You need not win in all battle, so you can thrive on your lose... Maybe.";
            case 137:
                return "Enhancing your status, raising monsters, change of tactics. Let's prepare for the next battle in various  way.";
            case 138:
                return "The best thing about the Training Ground is being able to battle it out with lots of different users. ";
            case 139:
                return "Get know-how in Training Ground, and make actual fight rewarding! ";
            case 140:
                return "Aspire the tomorrow's win and do the training everyday!";
            case 141:
                return "It doesn't cool that rubbing it in the face of your Gold Battle opponent when you win. You can't prediction, so you feel the thrill. It is good!";
            case 142:
                return "You can check your Gold Battle history using the Battle Overview button on the Status page. ";
            case 143:
                return "Enhancing your status, raising monsters, change of tactics... Prepare for the next battle! ";
            case 144:
                return "You should try and reply with something clever. I hear that lady and gentleman should do it. ";
            case 145:
                return "Enhancing party members will have a positive effect on group performance. ";
            case 146:
                return "It is real joy of Army Member Battle that no one will know what the result will be.";
            case 147:
                return "Accumulation of daily Victory points will lead to a higher rank in Army Battle. Let’s do our best.";
            case 148:
                return "Let’s train. We want to be the top in the Army Battle!";
            case 149:
                return "You can take a look and check the information on Armys as they arrive.";
            case 150:
                return "You will see the Army ranks on the Army Strength Chart. ";
            case 151:
                return "How about read the tips in “Running a Army”. ";
            case 152:
                return "You can see know-how on running Armys by reading the section on “Running a Army.” ";
            case 153:
                return "You can also set up alliances at the Army Management Office.";
            case 154:
                return "You should check on Army applicants often. ";
            case 155:
                return "E-money is processed in real-time 24 hours a day. ";
            case 156:
                return "E-money doesn’t have any handling fees. ";
            case 157:
                return "You can buy e-money at your local convenience store 24 hours a day.";
            case 158:
                return "Don’t worry about remembering all of this. All of the payment methods are described on the next page. ";
            case 159:
                return "The first time you pay by credit card, you’ll have to answer some questions. But each time after that will be much quicker.";
            case 160:
                return "If you have internet banking, Pay-easy makes it simple.";
            case 161:
                return "You can redeem to Paypal";
            case 162:
                return "Paying through your cell phone provider is easy! You can pay without leave your room, whether hot summer or cold winter.";
            case 163:
                return "If you have an purchase item, you will get a boxed lunch and feed on the first day of the month.";
            case 164:
                return "The bonus you receive in the purchase item increases according to the price plan.";
            case 165:
                return "You can only sign up for the purchase item once a month so please be careful.";
            case 166:
                return "You can win many items on the PELDAVIO Capsule Vending.";
            case 167:
                return "There are also killer-type weapons specially effective on Goldman, EXP Girl and Mimic.";
            case 168:
                return "You can create a Battle History Certificate once a day, and status goes up every time you carve. It’s a beneficial item.";
            case 169:
                return "If you have the Book of Prophecy, you can know how many experience points you need for the next level.";
            case 170:
                return "The Collect Items you get from Capsule Vending can really help you out in User Battles.";
            case 171:
                return "If you eat a boxed lunch, you can go on an adventure one more time.";
            case 172:
                return "Please note that the final Collect Item can only be obtained via the PELDAVIO dungeon.";
            case 173:
                return "With a “Master of Determination,” it’s easier you go for Determined Shot in a Monster Battle.";
            case 174:
                return "You can also gain accessories like shoes in the Capsule Vending.";
            case 175:
                return "For every turn of the Capsule Vending, you gain a King’s stamp.";
            case 176:
                return "You can get a Gale Seed and Root Seed from the Capsule Vending";
            case 177:
                return "If you clear your mind before playing the Capsule Vending, you’ll get something better! Or at least that’s what I think. But I always disturbed by evil thoughts...";
            case 178:
                return "You can unite monsters by using Potion of Fusion that you can get from Capsule Vending.";
            case 179:
                return "You can change unwanted items to not appear in the game settings and item settings on your Account Management.";
            case 180:
                return "There are lots of different types Collect Items... Try to find them all. ";
            case 181:
                return "A Capsule Vending can give you items to speed you up such as Shoes or Gale Seeds. ";
            case 182:
                return "You can get the Super Human Strength Seed or the Impregnable Seed from PELDAVIO Dungeon.";
            case 183:
                return "The Immortality Egg will open to reveal a Phoenix! I hear that you can't forget it if you see once because it's magnificent visual.!";
            case 184:
                return "The Reaper Egg gives birth to a Reaper, just like it sounds!  Reaper is death...but birth... I feel fear!";
            case 185:
                return "The Stone Egg gives birth to Medusa. Rumor says that she changes you to stone if you look in to her eyes, If I look in to her eyes accidentally, I want change into stone in a cool pose.";
            case 186:
                return "A Three Face Egg gives birth to an Asura. I hear that the monster have aggressive visual. ";
            case 187:
                return "Elves come out of Forest Eggs! I hear that Elves are so cute when they’re kids. I want to see it once. ";
            case 188:
                return "The more Collect Items you have, the more powerful and more resonating items will come into your possession.";
            case 189:
                return "An Ancient Egg is requiring 100 medals, so it is not easy to collect. But it is worth the effort.";
            case 190:
                return "A Medal-growing Flowerpot grows medals. ";
            case 191:
                return "Shards lift your status by 50. Getting them is easy, enhancing them makes them better. It would be a waste not to get. ";
            case 192:
                return "We can exchange various things with saved-up medals. Then I feel“Finally it's time to exchange!”, but also I feel scared a little. ";
            case 193:
                return "“Bell”, “Perfume” and “Feather” increase stats by 1%. The higher your status, the more effective it is.Please utilize these items.";
            case 194:
                return "A great man said that if you want to get lots of medals, you should try and play on the field a lot.";
            case 195:
                return "You can get Collect Items in the Dungeon or playing the Capsule Vending. It can become a Damage Source in a User Battle.Let's beat strong opponent!";
            case 196:
                return "A Profession Change Items to change to a top position such as King, Samurai or Clown. Please remember it. ";
            case 197:
                return "King Items can be exchanged for medals. Did you know? ";
            case 198:
                return "Your Seeds and Medals are displayed in the item list. Medals are a record of your achievements in Army battles. Please check it. ";
            case 199:
                return "The number of Seeds shows the number taken as your current profession. So if you change professions, don’t panic when they go down.";
            case 200:
                return "Items that are necessary to continue the story are shown in the Key Item list.";
            case 201:
                return "If you run away from a monster that you don’t think you can defeat, it may explode. ";
            case 202:
                return "Do you know a monster which named Goldman？ ";
            case 203:
                return "Somewhere in the world there is an item, which makes a Determined Shot come easier.";
            case 204:
                return "You can check those you’ve defeated in the Monster Book.";
            case 205:
                return "There are some monsters that will join you once you’ve defeated them.";
            case 206:
                return "Always I try to keep my head cool, but I am rapturous when I come across EXP girl. EXP girl flee in my unguarded moment...";
            case 207:
                return "Sometimes the EXP Girl and Goldman appear together.\u3000When I imagine, I'm pretty nervous.";
            case 208:
                return "As your level increases, the monsters you battle get tougher. ";
            case 209:
                return "They say there are also some demon monsters out there... That’s ominous name.";
            case 210:
                return "How many types of monsters are there? ";
            case 211:
                return "When I know various scary monster from Monster Book, I can't sleep at night...";
            case 212:
                return "There are more than 50 trainers in total. ";
            case 213:
                return "There are plenty of marriages among the trainers at work. The adult world have complexity…";
            case 214:
                return "You want tips to succeed at training? Sorry, I have a knowledge deficit...";
            // Indexes 214 and 215 repeat the same message.
            case 215:
                return "You want tips to succeed at training? Sorry, I have a knowledge deficit...";
            case 216:
                return "Rumor says, there is a cheerleader among the instructors.";
            case 217:
                return "By join the army and make fellow who fight with you, your adventure become more fulfilling.";
            case 218:
                return "Watching the students is like stepping back in time for me. ";
            case 219:
                return "Training newbies is beneficial to the Army long term so shouldn’t be ignored. It’s a long term benefit. ";
            case 220:
                return "My name is Leon. I greenness yet, but I make effort and I will support for you. Pleased to make your acquaintance! ";
            case 221:
                return "If my advice helpful for you, I feel happy!";
            case 222:
                return "No matter what adventures lie ahead, I will follow you! ";
            case 223:
                return "I am a half-man. So I learn everyday!";
            case 224:
                return "I have confidence about motivation more than anyone, but my motivation sometimes turn out fruitless…";
            case 225:
                return "How can I become admirable butler early?";
            case 226:
                return "My dream for the future is become a perfect butler who bring about recognition everyone!";
            case 227:
                return "I wish I develop oneself by various experience in this journey.";
            case 228:
                return "To repay you for choose me, I will hang on with all my might!";
            case 229:
                return "Feel free to tell me if I can do for you.";
        }
        // Any index without a case returns the empty string rather than null, so callers can use
        // the result directly but should check for emptiness if a blank ticker is unwanted.
        return "";
    }

}
