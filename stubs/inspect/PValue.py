# A small stand-in for Inspect's PValue.py, written for this project.
# "PValue.py -r <results> -w <out> -p <cutoff> -S <ratio> -1 [-b]" filters Inspect results by a
# decoy-based false discovery rate: with -1 only the best row (by MQScore) of every spectrum is
# kept; rows are ranked best first, and target rows are written while the rate
# decoys*(1-S)/S/targets (decoys are proteins named "XXX.") stays at or below the cutoff.
# -b marks blind-search results and changes nothing else.
import sys

def Usage(Message):
	sys.exit("PValue.py: %s\nUsage: PValue.py -r <results> -w <output> -p <cutoff> -S <ratio> [-1] [-b]" % Message)

def ParseArgs(Args):
	Options = {"-1": False, "-b": False}
	i = 0
	while i < len(Args):
		if Args[i] in ("-1", "-b"):
			Options[Args[i]] = True
			i += 1
		elif Args[i] in ("-r", "-w", "-p", "-S") and i + 1 < len(Args):
			Options[Args[i]] = Args[i + 1]
			i += 2
		else:
			Usage("bad argument " + Args[i])
	for Flag in ("-r", "-w", "-p", "-S"):
		if Flag not in Options:
			Usage("missing " + Flag)
	try:
		Options["-p"] = float(Options["-p"])
		Options["-S"] = float(Options["-S"])
	except ValueError:
		Usage("-p and -S take numbers")
	if not 0 < Options["-S"] <= 1:
		Usage("-S must be in (0, 1]")
	return Options

def Main(Args):
	Options = ParseArgs(Args)
	try:
		Lines = open(Options["-r"]).read().splitlines()
	except OSError as E:
		Usage("cannot read %s: %s" % (Options["-r"], E))
	Header = None
	Rows = []
	for Line in Lines:
		if Line.startswith("#"):
			Header = Header or Line
		elif Line.strip():
			Bits = Line.split("\t")
			if len(Bits) < 6:
				Usage("not a results row: " + Line)
			Rows.append((float(Bits[5]), Bits, Line))
	if Options["-1"]:
		Best = {}
		for Row in Rows:
			Key = (Row[1][0], Row[1][1])
			if Key not in Best or Row[0] > Best[Key][0]:
				Best[Key] = Row
		Rows = list(Best.values())
	Rows.sort(key=lambda Row: -Row[0])
	Ratio = Options["-S"]
	Decoys = 0
	Targets = 0
	Kept = []
	for Score, Bits, Line in Rows:
		if Bits[3].startswith("XXX."):
			Decoys += 1
		else:
			Targets += 1
		Rate = Decoys * (1 - Ratio) / Ratio / Targets if Targets else (1.0 if Decoys else 0.0)
		if Rate > Options["-p"]:
			break
		if not Bits[3].startswith("XXX."):
			Kept.append(Line)
	Output = open(Options["-w"], "w")
	if Header:
		Output.write(Header + "\n")
	for Line in Kept:
		Output.write(Line + "\n")
	Output.close()

Main(sys.argv[1:])
