/**
 * <code>GameText</code> gather all variable texts strings for screens
 */

public class GameText {
    //ranks titles
    public static final String [] ranks = { "Sergeant", "Captain", "Major", "Colonel", "General" };
    //tutorialTexts
    public static final String [][] tutorialTexts = {
        {},
        {"I've detected a", "huge bomber in", "front of you.",  "Try to shoot the", "M-guns first!"},
        {},
        {"The Russian navy", "has a", "secret U-boat!", "Try to stay away", "from its turrets..."},
        {"We're now in an ice", "canyon...",  "Avoid the icebergs", "and don't crash","your plane!"},
        {},
        {"Beware! A big",  "bomber approaches...",  "His offensive power",  "is really huge!"},
        {},
        {"This is the entrance", "to their secret base.", "We must now destroy", "the guardian!"},
        {},
        {"The final fight",  "awaits! I know this",  "boss has a weak",  "point! ...Good luck!"}
    };
    //keyHelp text
    public static final String [][] keyHelp = {
        {"", "Key 5,", "Pad:", "Fire", "Select in Menu",  "Keep pressed",  "to charge beam"},
        {"", "Pad,", "2,4,6,8 keys,", "1,3,7,9 keys:", "Plane movements",  "", " Left soft key,", "0 key :", "Mega-bomb"},
        {"", "Right soft key:", "Select in Menu",  "Pause in Game"}
    };
    //credits text
    public static final String [][] creditsText = {
    	{"Congratulations!",
         "",
         "",
         "You've destroyed",
         "the Russian",
         "army's secret",
         "weapons, and the",
         "battle is won!!",
         "You're A1, pilot!",
         "You're top of the",
         "tree!",
         "", "", "", "","", "", "", "", "", "",
        },
        
        {"*** CREDITS ***", 
         "",
         "SiberianStrike",
         "Version 1.0.0",
         "",
         "Copyright ©Pinewood",
         "SA 2004",
         "",
         "Info and support",
         "www.pinewood.example",
         "support@pinewood.example",
         "",
         "Original Palm Team:",
         "",
         "Code:",
         "Jean Morel",
         "",
         "Game Design:",
         "Paul Girard",
         "",
         "Graphic Design:",
         "Leo Fontaine",
         "",
         "Sound Design:",
         "Marc Lebrun",
         "",
         "Producer:",
         "Leo Fontaine",
         "",
         "Siemens Version: 1.0.0",
         "",
         "Port Team:",
         "Pinewood Asia",
         "",
         "Studio Manager :",
         "Le Minh Quan",
         "",
         "Producers :",
         "Do Anh",
         "Le Minh Quan",
         "",
         "Developer :",
         "Vo Bao Long",
         "",
         "Graphic :",
         "Ho Quoc Khanh",
         "",
         "QA Manager :",
         " ",
         "",
         "QA Lead :",
         "Lam Tuan Kiet",
         "",
         "Quality Assurance :",
         "Pham Duy Thinh", 
         "",
        },
        {"", "", "", "", "", "", "", "", "", "", "*** THE END ***",
        }
    };
     //creditsTeam strings
    public static final String [][] creditsTeam = {
        {"SiberianStrike", 
         "Version 1.0.0",
         "",
         "Copyright ©Pinewood  ", 
         "SA 2004",
         "",
         "Info and support",
         "www.pinewood.example",
         "support",
         "@pinewood.example",
        },
        {"Original Palm Team:",
         "",
         "Code:",
         "Jean Morel",
         "",
         "Game Design:",
         "Paul Girard",
         "",
         "Graphic Design:",
         "Leo Fontaine",
        },
        {"Sound Design:",
         "Marc Lebrun",
         "",
         "Producer:",
         "Leo Fontaine",
         "",
         "Siemens Version:",
         "1.0.0",
        },
        {"Port Team:",
         "Pinewood Asia",
         "",
         "Studio Manager:",
         "Le Minh Quan",
         "",
         "Producers:",
         "Do Anh",
         "Le Minh Quan",
        },
        {"Developer:",
         "Vo Bao Long",
         "",
         "Graphic:",
         "Ho Quoc Khanh",
         "",
         "QA Manager:",
         "Dan Popescu",
        },
        {"QA Lead:",
         "Lam Tuan",
         "Kiet",
         "",
         "Quality Assurance:",
         "Pham Duy Thinh"  ,      
        }
    };
    //mainMenu strings
    public static final String [] mainMenu = {
         "START", 
         "CONTROLS",
         "SOUND ",
         "AUTOFIRE ",
         "",
         "HIGH SCORES", 
         "ABOUT",
         "QUIT GAME"
    };
    
    //ON OFF
    public static final String [] onOff = { "ON", "OFF" };
    //pauseMenu strings
    public static final String [] pauseMenu = {
         "RESUME", 
         "CONTROLS",
         "SOUND ",
         "AUTOFIRE ",
         "",
         "BACK TO MENU", 
         "QUIT GAME"
    };
    //messages strings
    public static final String [] messages = {
         "GET READY !!", 
         "GAME OVER",
         "STAGE",
         "PAUSE",
         "HALL OF FAME",
         "OPTIONS",
         "CONTROLS", 
         "ABOUT"
    };
    //quit dialog strings
    public static final String [] quitDialog = {
        "Do you want to",
        "quit game?",
        "quit to main menu ",
        "Yes",
        "No"
    };
    
    /**
     * Unlike the text tables above, this flag is not final, so any code can reassign it while the
     * game runs. Because it is static, it has one shared copy for the loaded class: it starts as
     * true when GameText is initialized, and every later read of GameText.enabled sees the most
     * recent assignment.
     */
    public static boolean enabled = true;
}
