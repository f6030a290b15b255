var gameVersion = 2;
document.getElementById("status").textContent = "Defend the castle! (version " + gameVersion + ", level 2)";
