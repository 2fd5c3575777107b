# A small stand-in for Inspect's ShuffleDB.py, written for this project.
# "ShuffleDB.py -r <X.trie> -w <Y.trie>" writes Y.trie and Y.index: for protein k of X a decoy
# (its residues shuffled, seeded by the protein name so runs repeat) named "XXX.<name>" at id 2k,
# then the protein itself at id 2k+1.
import os
import random
import sys

def IndexName(TrieName):
	return os.path.splitext(TrieName)[0] + ".index"

def Main(Args):
	if len(Args) != 4 or Args[0] != "-r" or Args[2] != "-w":
		sys.exit("Usage: ShuffleDB.py -r <trie> -w <shuffled trie>")
	try:
		Proteins = open(Args[1]).read().split("*")[:-1]
		Names = [Line.rstrip("\n").split("\t", 1)[1] for Line in open(IndexName(Args[1])) if Line.strip()]
	except (OSError, IndexError) as E:
		sys.exit("ShuffleDB.py: cannot read %s and its index: %s" % (Args[1], E))
	if len(Names) != len(Proteins):
		sys.exit("ShuffleDB.py: %s has %d proteins but its index %d" % (Args[1], len(Proteins), len(Names)))
	Trie = open(Args[3], "w")
	Index = open(IndexName(Args[3]), "w")
	Offset = 0
	for Name, Sequence in zip(Names, Proteins):
		Residues = list(Sequence)
		random.Random(Name).shuffle(Residues)
		for (OutName, OutSequence) in (("XXX." + Name, "".join(Residues)), (Name, Sequence)):
			Trie.write(OutSequence + "*")
			Index.write("%d\t%s\n" % (Offset, OutName))
			Offset += len(OutSequence) + 1
	Trie.close()
	Index.close()

Main(sys.argv[1:])
