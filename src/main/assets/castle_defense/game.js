var gameVersion = 1;
document.getElementById("status").textContent = intro + " (version " + gameVersion + ")";
