var intro = "Defend the castle!";
