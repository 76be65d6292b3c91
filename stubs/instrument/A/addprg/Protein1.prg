[Program]
Name=Protein1
DilutionWater=50
Alkali=40
SteamTime=4
