[Program]
Name=Ammonia
DilutionWater=30
Alkali=20
SteamTime=3
