# A small stand-in for Inspect's PrepDB.py, written for this project.
# "PrepDB.py FASTA <fasta> <trie> <index>" turns a FASTA file into a trie database:
# the trie holds every protein sequence followed by '*', the index one line per protein,
# "<offset of its sequence in the trie>\t<name>" (name = header up to the first whitespace).
import sys

def Main(Args):
	if len(Args) != 4 or Args[0].upper() != "FASTA":
		sys.exit("Usage: PrepDB.py FASTA <fasta> <trie> <index>")
	try:
		Lines = open(Args[1]).read().splitlines()
	except OSError as E:
		sys.exit("PrepDB.py: cannot read %s: %s" % (Args[1], E))
	Names = []
	Sequences = []
	for Line in Lines:
		Line = Line.strip()
		if Line.startswith(">"):
			Names.append((Line[1:].split() or [""])[0])
			Sequences.append([])
		elif Line and Sequences:
			Sequences[-1].append(Line.upper().replace("*", ""))
	Trie = open(Args[2], "w")
	Index = open(Args[3], "w")
	Offset = 0
	for Name, Pieces in zip(Names, Sequences):
		Sequence = "".join(Pieces)
		Trie.write(Sequence + "*")
		Index.write("%d\t%s\n" % (Offset, Name))
		Offset += len(Sequence) + 1
	Trie.close()
	Index.close()

Main(sys.argv[1:])
